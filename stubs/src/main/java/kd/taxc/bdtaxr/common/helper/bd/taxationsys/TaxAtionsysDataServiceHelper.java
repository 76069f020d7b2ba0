// Stand-in for the tax base library kd.taxc.bdtaxr: tax systems (bd_taxationsys: number, enable).
package kd.taxc.bdtaxr.common.helper.bd.taxationsys;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.DataHelperSupport;

public class TaxAtionsysDataServiceHelper {

    public static final String ENTITY = "bd_taxationsys";

    public static TaxResult<DynamicObject> querySingleTaxAtionsysByNum(String number) {
        return TaxResult.ok(BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name,enable",
                new QFilter[]{new QFilter("number", "=", number)}));
    }

    /** Ids of the enabled tax systems (no enable value counts as enabled). */
    public static TaxResult<List<Long>> queryValidTaxationsys() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject t : DataHelperSupport.load(ENTITY, "id,enable")) {
            if (DataHelperSupport.on(t.get("enable"), true)) {
                ids.add(DataHelperSupport.id(t.getPkValue()));
            }
        }
        return TaxResult.ok(ids);
    }
}
