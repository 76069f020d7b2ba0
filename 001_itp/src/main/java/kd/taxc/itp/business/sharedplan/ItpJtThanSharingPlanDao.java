/*
 * Builds QFilter conditions on plan id, rule entry, org entry and taxation system, and runs them
 * against the single entity "itp_jtthan_shardingplan". The public methods only compose filters,
 * and three private helpers choose how to read. BusinessDataServiceHelper.load and loadSingle
 * return full DynamicObjects restricted to the given fields, while QueryServiceHelper.query
 * returns flat DynamicObjectCollection rows. Each helper wraps one filter in a single-element
 * array, so several conditions must be joined with and() before the call.
 */
package kd.taxc.itp.business.sharedplan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ItpJtThanSharingPlanDao {

    public static DynamicObject[] queryItpJtThanSharePlanByIds(List<Long> ids, String queryField) {
        QFilter qfilter = null;
        // Null or empty ids fall back to "1 = 1", so the query returns every plan instead of
        // building an "in" filter over nothing.
        if (ids != null && ids.size() > 0) {
            qfilter = new QFilter("id", "in", ids);
        } else {
            qfilter = QFilter.of("1 = 1");
        }
        // Ordering by number and then by both entry seq fields keeps plans and their rule and org
        // rows in a stable order.
        return loadItpJtThanSharePlanByQfilter(queryField, qfilter, "number asc,ruleentity.seq asc,orgentity.seq asc");
    }

    public static DynamicObject queryItpJtThanSharePlanById(Long id, String queryField) {
        QFilter qfilter = new QFilter("id", "=", id);
        return loadSingleItpJtThanSharePlanByQfilter(queryField, qfilter);
    }

    public static DynamicObject[] queryItpJtThanSharePlanByRuleIds(List<Long> ruleIds, String queryField) {
        QFilter qfilter = new QFilter("ruleentity.rule.id", "in", ruleIds);
        // No orderBy is given here, so the order of the results is left to the data layer.
        return loadItpJtThanSharePlanByQfilter(queryField, qfilter, null);
    }

    public static DynamicObject[] queryItpJtThanSharePlanByOrgIds(List<Long> orgIds, String queryField) {
        QFilter qfilter = new QFilter("orgentity.org.id", "in", orgIds);
        return loadItpJtThanSharePlanByQfilter(queryField, qfilter, null);
    }

    public static DynamicObjectCollection queryItpJtThanSharePlanByIdsAndOrgsAndTaxationsys(List<Long> ids, List<Long> orgIds, Long taxationsys, String queryField) {
        // The three conditions are ANDed together: plans whose id is not in ids, that have an org
        // entry in orgIds, and that belong to the given taxation system.
        QFilter idFilter = new QFilter("id", "not in", ids);
        QFilter orgQ = new QFilter("orgentity.org", "in", orgIds);
        QFilter taxQ = new QFilter("taxationsys", "=", taxationsys);
        return queryItpJtThanSharePlanByQfilter(queryField, idFilter.and(orgQ).and(taxQ), null);
    }

    private static DynamicObject[] loadItpJtThanSharePlanByQfilter(String selectFields, QFilter qfilter, String orderBy) {
        // Returns DynamicObjects loaded with only the fields named in selectFields; orderBy may be
        // null.
        return BusinessDataServiceHelper.load("itp_jtthan_shardingplan", selectFields, new QFilter[]{qfilter}, orderBy);
    }

    private static DynamicObject loadSingleItpJtThanSharePlanByQfilter(String selectFields, QFilter qfilter) {
        return BusinessDataServiceHelper.loadSingle("itp_jtthan_shardingplan", selectFields, new QFilter[]{qfilter});
    }

    private static DynamicObjectCollection queryItpJtThanSharePlanByQfilter(String selectFields, QFilter qfilter, String orderBy) {
        return QueryServiceHelper.query("itp_jtthan_shardingplan", selectFields, new QFilter[]{qfilter},orderBy);
    }
}
