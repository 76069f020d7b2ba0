// Stand-in for the tax base library kd.taxc.bdtaxr: orgs where a user holds a permission item. Permissions are not
// modelled: the answer is every enabled org in the store (bos_org).
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.DataHelperSupport;

public class PermDataServiceHelper {

    public static TaxResult<List<Long>> getAllPermOrgs(Long userId, String appId, String entityId, String permItemId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : DataHelperSupport.load("bos_org", "id,enable")) {
            if (DataHelperSupport.on(org.get("enable"), true)) {
                ids.add(DataHelperSupport.id(org.getPkValue()));
            }
        }
        return TaxResult.ok(ids);
    }
}
