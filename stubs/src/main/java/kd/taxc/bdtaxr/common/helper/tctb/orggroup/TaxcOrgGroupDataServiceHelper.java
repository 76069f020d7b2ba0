// Stand-in for the tax base library kd.taxc.bdtaxr: org groups for joint declaration
// (tctb_org_group: taxtype, status, effectdate, invaliddate, orgrow(orgid, declaration)).
package kd.taxc.bdtaxr.common.helper.tctb.orggroup;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.DataHelperSupport;

public class TaxcOrgGroupDataServiceHelper {

    public static final String ENTITY = "tctb_org_group";

    /** Groups of a tax type and status in which the org has a member row with the given declaration role. */
    public static TaxResult<DynamicObjectCollection> queryOrgGroupByDeclaration(Long orgId, String declaration, String taxType,
                                                                               String status) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject group : DataHelperSupport.load(ENTITY,
                "id,number,name,taxtype,status,effectdate,invaliddate,orgrow,orgrow.orgid,orgrow.declaration",
                new QFilter("taxtype", "=", taxType), new QFilter("status", "=", status))) {
            for (DynamicObject row : group.getDynamicObjectCollection("orgrow")) {
                if (orgId != null && orgId.equals(DataHelperSupport.id(row.get("orgid")))
                        && String.valueOf(declaration).equals(row.getString("declaration"))) {
                    result.add(group);
                    break;
                }
            }
        }
        return TaxResult.ok(result);
    }

    /** One flat row (id, orgrow.orgid, orgrow.declaration) per member row of the groups with the declaration role. */
    public static TaxResult<DynamicObjectCollection> queryOrgGroupByIdsAndDeclaration(List<Long> ids, String declaration) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,orgrow.orgid,orgrow.declaration",
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("orgrow.declaration", "=", declaration)})) {
            if (String.valueOf(declaration).equals(row.getString("orgrow.declaration"))) {
                result.add(row);
            }
        }
        return TaxResult.ok(result);
    }
}
