// Stand-in for the tax base library kd.taxc.bdtaxr: org ids "with permission" for a user. Permissions are not
// modelled, so each answer is every matching org in the store:
//   tax orgs = enabled tctb_org_entity orgs; taxpayers = tctb_tax_main orgs (TaxcMainDataServiceHelper);
//   org view "40" (tax view) = the tax orgs, any other view = the bos_org records.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TaxcCombineDataServiceHelper {

    private static List<Long> ids(List<DynamicObject> rows, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            Long id = DataHelperSupport.id(row.get(field));
            if (id != null) {
                ids.add(id);
            }
        }
        return new ArrayList<>(ids);
    }

    private static List<Long> taxOrgIds(QFilter extra) {
        return ids(TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(null, extra).getData(), "id");
    }

    public static TaxResult<List<Long>> queryTaxcOrgIdWithPerm(Long userId, String appId, String entityId, String permItemId,
                                                               QFilter extra) {
        return TaxResult.ok(taxOrgIds(extra));
    }

    public static TaxResult<List<Long>> queryTaxcOrgIdsWithPerm(Long userId, QFilter extra) {
        return TaxResult.ok(taxOrgIds(extra));
    }

    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String viewNumber) {
        return queryOrgIdByViewWithPerm(userId == null ? 0L : userId, viewNumber, true);
    }

    /** Orgs of the view; with {@code onlyEnabled} the disabled bos_org records are left out. */
    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(long userId, String viewNumber, boolean onlyEnabled) {
        if ("40".equals(viewNumber)) {
            return TaxResult.ok(taxOrgIds(null));
        }
        List<DynamicObject> orgs = new ArrayList<>();
        for (DynamicObject org : DataHelperSupport.load("bos_org", "id,enable")) {
            if (!onlyEnabled || DataHelperSupport.on(org.get("enable"), true)) {
                orgs.add(org);
            }
        }
        return TaxResult.ok(ids(orgs, "id"));
    }

    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId, QFilter extra) {
        return TaxResult.ok(ids(TaxcMainDataServiceHelper.queryTaxcMainByIsTaxpayer(extra).getData(), "orgid"));
    }

    /** Orgs of the taxpayer records of a tax system (any when null) whose taxpayer flag equals {@code isTaxpayer}. */
    public static TaxResult<List<Long>> queryTaxcOrgIdByIsTaxpayerWithPerm(Long userId, Long taxationsysId, boolean isTaxpayer) {
        return TaxResult.ok(ids(TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(null, taxationsysId, isTaxpayer).getData(), "orgid"));
    }
}
