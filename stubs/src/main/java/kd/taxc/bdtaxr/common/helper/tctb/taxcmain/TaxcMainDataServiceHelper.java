// Stand-in for the tax base library kd.taxc.bdtaxr: taxpayer records (tctb_tax_main: orgid, istaxpayer (no value
// counts as a taxpayer), taxationsys, declarecompanytype, apitudeentryentity(...)).
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.DataHelperSupport;

public class TaxcMainDataServiceHelper {

    public static final String ENTITY = "tctb_tax_main";
    private static final String FIELDS = "id,orgid,istaxpayer,taxationsys,declarecompanytype,apitudeentryentity,"
            + "apitudeentryentity.apitudetype,apitudeentryentity.companytype,apitudeentryentity.yxsy,"
            + "apitudeentryentity.apitudestartdate,apitudeentryentity.apitudeenddate";

    /** Taxpayer records of the orgs (all orgs when null), narrowed by an optional extra filter. */
    public static List<DynamicObject> query(List<Long> orgIds, QFilter extra) {
        return DataHelperSupport.load(ENTITY, FIELDS, orgIds == null ? null : new QFilter("orgid", "in", orgIds), extra);
    }

    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return TaxResult.ok(orgId != null && !query(Collections.singletonList(orgId), null).isEmpty());
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        List<DynamicObject> rows = orgId == null ? new ArrayList<>() : query(Collections.singletonList(orgId), null);
        return TaxResult.ok(rows.isEmpty() ? null : rows.get(0));
    }

    /** All records that are taxpayers, narrowed by an optional extra filter. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByIsTaxpayer(QFilter extra) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject m : query(null, extra)) {
            if (DataHelperSupport.on(m.get("istaxpayer"), true)) {
                result.add(m);
            }
        }
        return TaxResult.ok(result);
    }

    /** Records of the orgs with the given tax system (any when null) whose taxpayer flag equals {@code isTaxpayer}. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds, Long taxationsysId, boolean isTaxpayer) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject m : query(orgIds, null)) {
            if (DataHelperSupport.on(m.get("istaxpayer"), true) == isTaxpayer
                    && (taxationsysId == null || taxationsysId.equals(DataHelperSupport.id(m.get("taxationsys"))))) {
                result.add(m);
            }
        }
        return TaxResult.ok(result);
    }
}
