/*
 * Unwraps TaxResult responses from TaxAtionsysDataServiceHelper for taxation system lookups and
 * returns the plain data to callers.
 */
package kd.taxc.itp.business.taxationsys;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bd.taxationsys.TaxAtionsysDataServiceHelper;

public class ItpTaxationsysCommonBusiness {
    public static DynamicObject querySingleTaxAtionsysByNum(String number) {
        TaxResult<DynamicObject> dynamicObjectTaxResult = TaxAtionsysDataServiceHelper.querySingleTaxAtionsysByNum(number);
        // Unlike queryValidTaxationsys, this method does not check the success flag; the data is
        // returned as it is.
        return dynamicObjectTaxResult.getData();
    }

    public static List<Long> queryValidTaxationsys() {
        TaxResult<List<Long>> taxResult = TaxAtionsysDataServiceHelper.queryValidTaxationsys();
        // A failed call and empty data both produce a new empty list, so callers never receive
        // null from this method.
        if(taxResult.isSuccess() && !ObjectUtils.isEmpty(taxResult.getData())){
            return taxResult.getData();
        }

        return new ArrayList<>();
    }
}
