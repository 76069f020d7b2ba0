/*
 * Thin facade over ItpJtThanSharingPlanDao for the entity "itp_jtthan_shardingplan". Both load
 * methods pass the same field list, which covers the plan header, its rule entries (with each
 * rule's taxationsys, number and enable) and its org entries, so callers get full plan objects
 * with their entry rows. The third method returns only org ids, as flat query rows, for other
 * plans that share the given orgs and taxation system.
 */
package kd.taxc.itp.business.sharedplan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ItpJtThanSharingPlanBussiness {
    /**
     * Passing null or an empty list loads every plan, because the DAO then falls back to an
     * always-true filter; results are ordered by number, then by entry seq.
     */
    public static DynamicObject[] queryItpJtThanSharePlanByIds(List<Long> ids) {
        return ItpJtThanSharingPlanDao.queryItpJtThanSharePlanByIds(ids,
                "id,number,name,taxationsys,status,creator," +
                        "modifier,enable,createtime,modifytime,masterid,ruleentity," +
                        "orgentity,ruleentity.seq,ruleentity.rule,ruleentity.rule.taxationsys," +
                        "ruleentity.rule.number,taxationsys,ruleentity.rule.enable,orgentity.seq,orgentity.org");
    }

    public static DynamicObject queryItpJtThanSharePlanById(Long id) {
        return ItpJtThanSharingPlanDao.queryItpJtThanSharePlanById(id,
                "id,number,name,taxationsys,status,creator," +
                        "modifier,enable,createtime,modifytime,masterid,ruleentity," +
                        "orgentity,ruleentity.seq,ruleentity.rule,ruleentity.rule.taxationsys," +
                        "ruleentity.rule.number,taxationsys,ruleentity.rule.enable,orgentity.seq,orgentity.org");
    }

    /**
     * Returns flat rows holding only the "orgentity.org.id" field rather than full plan objects.
     */
    public static DynamicObjectCollection queryItpJtThanSharePlanByIdsAndOrgsAndTaxationsys(List<Long> ids, List<Long> orgIds, Long taxationsys) {
        return ItpJtThanSharingPlanDao
                .queryItpJtThanSharePlanByIdsAndOrgsAndTaxationsys(ids, orgIds, taxationsys,"orgentity.org.id");
    }
}
