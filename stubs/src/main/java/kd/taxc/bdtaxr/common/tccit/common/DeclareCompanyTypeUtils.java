// Stand-in for the tax base library kd.taxc.bdtaxr: the declaring-company type of a taxpayer
// (tctb_tax_main.declarecompanytype of the org; null when the org has no taxpayer record or no type).
package kd.taxc.bdtaxr.common.tccit.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class DeclareCompanyTypeUtils {

    public static String getDeclareCompanyType(String orgId, String endDate) {
        if (orgId == null || orgId.trim().isEmpty()) {
            return null;
        }
        DynamicObject main = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId.trim())).getData();
        return main == null ? null : main.getString("declarecompanytype");
    }
}
