/*
 * Unwraps org group queries from TaxcOrgGroupDataServiceHelper, whose TaxResult carries a success
 * flag and data. The two static methods handle failure differently: one yields null and the other
 * a new empty list, so callers must check each accordingly.
 */
package kd.taxc.itp.business.taxorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orggroup.TaxcOrgGroupDataServiceHelper;

/**
 * 组织组支撑类
 */
public class ItpTaxcOrgGroupCommonBusiness {
    /**
     * 按申报信息查询组织组
     *
     * @param orgId       纳税主体id
     * @param declaration 申报
     * @param taxType     税种
     * @param status      状态
     * @return 组织组信息，查询失败时返回null
     */
    public static DynamicObjectCollection queryOrgGroupByDeclaration(Long orgId, String declaration, String taxType, String status) {
        TaxResult<DynamicObjectCollection> taxResult = TaxcOrgGroupDataServiceHelper.queryOrgGroupByDeclaration(orgId, declaration, taxType, status);
        // Success data is passed on unchanged, so callers must handle both a null return on
        // failure and whatever the helper supplies on success.
        if (taxResult.isSuccess()) {
            return taxResult.getData();
        }
        return null;
    }

    /**
     * 根据组织组id列表和申报查询组织组
     *
     * @param ids         group的id列表
     * @param declaration 申报
     * @return List<DynamicObject> 组织组列表
     */
    public static List<DynamicObject> queryOrgGroupByIdsAndDeclaration(List<Long> ids, String declaration) {
        TaxResult<DynamicObjectCollection> taxResult = TaxcOrgGroupDataServiceHelper.queryOrgGroupByIdsAndDeclaration(ids, declaration);
        // A failed query and empty data both fall through to a new ArrayList, so on failure
        // callers get a list to iterate rather than null.
        if (taxResult.isSuccess() && !ObjectUtils.isEmpty(taxResult.getData())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }
}
