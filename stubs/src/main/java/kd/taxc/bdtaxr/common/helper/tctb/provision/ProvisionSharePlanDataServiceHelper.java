// Stand-in for the tax base library kd.taxc.bdtaxr: provision share plans (tctb_provision_shareplan: effectdate,
// invaliddate, orgentity(org), ruleentity(rule -> itp_proviston_plan: booktype, taxsystem, taxarea, taxtype, cycle)).
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.DataHelperSupport;

public class ProvisionSharePlanDataServiceHelper {

    public static final String ENTITY = "tctb_provision_shareplan";
    private static final String FIELDS = "id,number,name,effectdate,invaliddate,orgentity,orgentity.org,ruleentity,ruleentity.rule";

    /** Plans sharing any of the orgs. */
    public static TaxResult<List<DynamicObject>> queryProvisionSharePlanByOrgIds(List<Long> orgIds) {
        return TaxResult.ok(DataHelperSupport.load(ENTITY, FIELDS, new QFilter("orgentity.org", "in", orgIds)));
    }

    /** Plans sharing any of the orgs, valid in the period, with a rule of the tax system and tax type (category). */
    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId,
                                                                                                long taxsystemId, Date start, Date end) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject plan : queryProvisionSharePlanByOrgIds(orgIds).getData()) {
            if (!DataHelperSupport.validIn(plan, start, end)) {
                continue;
            }
            for (DynamicObject row : plan.getDynamicObjectCollection("ruleentity")) {
                DynamicObject rule = row.getDynamicObject("rule");
                if (rule != null && Long.valueOf(taxsystemId).equals(DataHelperSupport.id(rule.get("taxsystem")))
                        && (categoryId == null || categoryId.equals(DataHelperSupport.id(rule.get("taxtype"))))) {
                    result.add(plan);
                    break;
                }
            }
        }
        return TaxResult.ok(result);
    }
}
