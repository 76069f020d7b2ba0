// Stand-in for the tax base library kd.taxc.bdtaxr: tax orgs (tctb_org_entity: org, enable). Rows are flat:
// id = the org's id, org.number, org.name.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.DataHelperSupport;

public class TaxcOrgDataServiceHelper {

    public static final String ENTITY = "tctb_org_entity";

    /** Enabled tax orgs among the orgs (all when null), narrowed by an optional extra filter. */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIds(List<Long> orgIds, QFilter extra) {
        List<QFilter> filters = new ArrayList<>();
        if (orgIds != null) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        if (extra != null) {
            filters.add(extra);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "org.id as id,org.number,org.name,enable",
                filters.toArray(new QFilter[0]))) {
            if (DataHelperSupport.on(row.get("enable"), true)) {
                result.add(row);
            }
        }
        return TaxResult.ok(result);
    }
}
