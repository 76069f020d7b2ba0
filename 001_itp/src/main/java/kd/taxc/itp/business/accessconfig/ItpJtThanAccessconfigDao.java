/*
 * Reads records of the "itp_jtthan_accessconfig" entity by id. Records come back either as a
 * DynamicObject array sorted by number or as an unsorted DynamicObjectCollection. Both public
 * methods build the same filter and hand it to a private helper that names the entity.
 */
package kd.taxc.itp.business.accessconfig;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目协同服务-报表比对中间库，模型配置Dao操作
 *
 */
public class ItpJtThanAccessconfigDao {
	
	/**
	 * 根据模型配置的id集合，去获取模型配置信息集合
	 * 返回模型配置信息集合，并根据编号升序排序
	 * 
	 * @param ids
	 * @param queryField
	 * @return
	 */
    public static DynamicObject[] queryItpJtThanAccessconfigByIds(List<Long> ids, String queryField) {
    	QFilter qfilter = null;
    	// A null or empty list widens the search instead of emptying it.
    	if (ids != null && ids.size() > 0) {
    		qfilter = new QFilter("id", "in", ids);
    	} else {
    		// "1 = 1" is always true, so every itp_jtthan_accessconfig record is returned.
    		qfilter = QFilter.of("1 = 1", new Object[] {});
    	}
    	// "number asc" asks for the records in ascending order of their number field.
    	return loadItpJtThanAccessconfigByQfilter(queryField, qfilter, "number asc");
    }
    /**
     *  根据模型配置id集合返回数据
     * @param ids
     * @param queryField
     * @return
     */
    public static DynamicObjectCollection queryItpJtThanAccessconfigJhByIds(List<Long> ids,String queryField) {
    	// The filter is built the same way as in queryItpJtThanAccessconfigByIds, so an empty ids
    	// list again selects all records.
    	QFilter qfilter = null;
    	if (ids != null && ids.size() > 0) {
    		qfilter = new QFilter("id", "in", ids);
    	} else {
    		qfilter = QFilter.of("1 = 1", new Object[] {});
    	}
    	// Passing null as orderBy requests no ordering for this collection.
    	return queryItpJtThanAccessconfigByQfilter(queryField, qfilter, null);
    }
    
    /**
     * 根据过滤条件返回数据集合
     * @param selectFields
     * @param qfilter
     * @param orderBy
     * @return
     */
    private static DynamicObject[] loadItpJtThanAccessconfigByQfilter(String selectFields, QFilter qfilter, String orderBy) {
    	// The single filter is wrapped in an array because load takes an array of QFilter.
    	return BusinessDataServiceHelper.load("itp_jtthan_accessconfig", selectFields, new QFilter[] { qfilter }, orderBy);
    }
    /**
     * 根据过滤条件返回单条数据
     * @param selectFields
     * @param qfilter
     * @return
     */
    @SuppressWarnings("unused")
	private static DynamicObject loadSingleItpJtThanAccessconfigByQfilter(String selectFields, QFilter qfilter) {
    	return BusinessDataServiceHelper.loadSingle("itp_jtthan_accessconfig", selectFields, new QFilter[] { qfilter });
    }
    
    /**
     * 返回dycollection数据
     * @param selectFields
     * @param qfilter
     * @param orderBy
     * @return
     */
    private static DynamicObjectCollection queryItpJtThanAccessconfigByQfilter(String selectFields, QFilter qfilter, String orderBy) {
        // Same entity and filter array as the load path, but the result is QueryServiceHelper's
        // row collection rather than an array.
        return QueryServiceHelper.query("itp_jtthan_accessconfig", selectFields, new QFilter[] { qfilter }, orderBy);
    }
}
