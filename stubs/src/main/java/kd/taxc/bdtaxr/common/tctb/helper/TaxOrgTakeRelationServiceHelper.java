// Stand-in for the tax base library kd.taxc.bdtaxr: orgs that take over (account for) tax orgs
// (tctb_org_take_relation: taxorg, org, effectdate, invaliddate).
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.DataHelperSupport;

public class TaxOrgTakeRelationServiceHelper {

    public static final String ENTITY = "tctb_org_take_relation";

    /** The taking orgs of the tax orgs' relations valid in the period (one per relation). */
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date start, Date end) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject rel : DataHelperSupport.load(ENTITY, "id,taxorg,org,effectdate,invaliddate",
                new QFilter("taxorg", "in", taxOrgIds))) {
            Long org = DataHelperSupport.id(rel.get("org"));
            if (org != null && DataHelperSupport.validIn(rel, start, end)) {
                result.add(org);
            }
        }
        return result;
    }
}
