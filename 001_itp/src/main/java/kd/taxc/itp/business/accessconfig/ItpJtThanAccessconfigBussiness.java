/*
 * Fetches configuration records for a list of ids through the companion Dao, using a fixed field
 * list that includes the ids of the taxationsys and accessproject references.
 */
package kd.taxc.itp.business.accessconfig;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 项目协同服务-报表比对中间库，模型配置
 *
 */
public class ItpJtThanAccessconfigBussiness {
	/**
	 * 定义要查询的表字段
	 */
	private static final String QueryField="id,number,name,taxationsys,accessproject,org,ruletype,accessproject.id,taxationsys.id";
	
    /**
     * A null or empty ids list is not rejected: the Dao then matches every record, and the rows
     * come back in no requested order.
     */
    public static DynamicObjectCollection queryItpJtThanAccessconfigJhByIds(List<Long> ids) {
        return ItpJtThanAccessconfigDao.queryItpJtThanAccessconfigJhByIds(ids, QueryField);
    }
}
