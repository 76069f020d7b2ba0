/*
 * Reads itp_fetchitem rows through QueryServiceHelper in three static ways: enabled leaf items for
 * one tax system plus common items, items by business-type number, and full rows for a list of
 * ids. The two list methods keep only each row's id, in number order.
 */
package kd.taxc.itp.business.fetchitem;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 取数项目BUSINESS类
 *
 */
public class FetchItemsBussiness {

   /**
    * 获取指定适用税种和通用的所有子叶节点取数项目ID
    * @param taxSystemId 适用税种ID
    * @return 取数项目ID列表
    */
    public static List<Long> getFetchItems(Long taxSystemId) {

        List<Long> resultList = new ArrayList<>(12);
        /**适用税种为空的即为通用 适用税种为0 的为 通用**/
        QFilter qFilter = new QFilter("taxationsys", "is null", null).or(new QFilter("taxationsys", "=", 0L));

        /**适用税种为当前税种或者通用的**/
        QFilter taxSysFilter = new QFilter("taxationsys", "=", taxSystemId).or(qFilter);

        /**已启用的叶子节点取数项目**/
        QFilter fetchItemsFilter = new QFilter("isleaf", "=", Boolean.TRUE).and(new QFilter("enable", "=", "1"))
                .and(taxSysFilter);

        // Only the id column is read afterwards; the number asc sort makes the returned ids follow
        // item number order.
        DynamicObjectCollection fetchItems = QueryServiceHelper.query("itp_fetchitem", "id,number,name,taxationsys,biztype.number", new QFilter[]{fetchItemsFilter}, "number asc");
        // isNotEmpty treats both null and an empty collection as empty, so an empty list rather
        // than null is returned when nothing matches.
        if (ObjectUtils.isNotEmpty(fetchItems)) {
            resultList.addAll(fetchItems.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        }
        return resultList;

    }

    /**
     * 获取指定业务类型的所有取数项目ID
     * @param biztype 业务类型编码
     * @return 取数项目ID列表
     */
    public static List<Long> getFetchItemsByBiztype(String biztype) {
        List<Long> resultList = new ArrayList<>(12);

        /**业务类型为当前类型的取数项目**/
        QFilter qFilter = new QFilter("biztype.number", "=", biztype);

        // Unlike getFetchItems, no leaf or enable filter is applied here, so disabled and non-leaf
        // items of this business type are included.
        DynamicObjectCollection fetchItems = QueryServiceHelper.query("itp_fetchitem", "id,number,name,taxationsys,biztype.number", new QFilter[]{qFilter}, "number asc");
        if (ObjectUtils.isNotEmpty(fetchItems)) {
            resultList.addAll(fetchItems.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        }
        return resultList;
    }

    /** 根据 itp_fetchitem类型的 ids 查询取数项目,返回DynamicObjectCollection 含有 id,number,name,taxationsys,biztype.number 这些字段
     * @param ids 取数项目ID列表
     * @return 取数项目集合
     */
    public static DynamicObjectCollection getFetchItemByIds(List<Long> ids) {
        QFilter idQfilter = new QFilter("id", "in", ids);
        // Rows come back sorted by number, not in the order of the ids passed in.
        DynamicObjectCollection fetchItems = QueryServiceHelper.query("itp_fetchitem", "id,number,name,taxationsys,biztype.number", new QFilter[]{idQfilter}, "number asc");
        return fetchItems;
    }

}
