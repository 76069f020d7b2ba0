// Stand-in for the tax base library kd.taxc.bdtaxr: the root of the org tree (the bos_org without a parent,
// the smallest id if several).
package kd.taxc.bdtaxr.common.helper.bos.view;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.DataHelperSupport;

public class ViewDataServiceHelper {

    public static TaxResult<Long> getRootOrgId() {
        Long root = null;
        for (DynamicObject org : DataHelperSupport.load("bos_org", "id,parent")) {
            Long id = DataHelperSupport.id(org.getPkValue());
            if (DataHelperSupport.id(org.get("parent")) == null && id != null && (root == null || id < root)) {
                root = id;
            }
        }
        return root == null ? TaxResult.fail("no root org") : TaxResult.ok(root);
    }
}
