// Stand-in for the tax base library kd.taxc.bdtaxr: licence check of a taxpayer for an app.
// LICENCE: this stand-in ALWAYS REFUSES. check(...) returns a success result whose data is Boolean.TRUE, which the
// project reads as "not allowed" (ItpTaxOrgCommonBusiness.check: success && TRUE -> blocked). No setting, date, org
// or class can make it pass.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {

    public static TaxResult<Boolean> check(Long orgId, String appId) {
        return TaxResult.ok(Boolean.TRUE);
    }
}
