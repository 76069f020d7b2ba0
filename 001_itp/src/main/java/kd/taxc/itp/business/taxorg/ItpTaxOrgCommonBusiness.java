/*
 * Wraps the tax-platform data-service helpers for the income tax app: each method calls one helper
 * that returns a TaxResult and unwraps it, giving back the data on success and an empty list, null
 * or false otherwise. The current user comes from RequestContext, and the application and entity
 * ids come from the passed form view. The two check methods use a taxpayer lookup and a license
 * check to decide whether an entry may proceed. getParameterSettingValueDefaultOrgId picks a
 * default organization from the permitted list. checkTaxcMainIsHighTechCompany matches
 * qualification entries against a declaration period.
 */
package kd.taxc.itp.business.taxorg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.view.ViewDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.common.constant.TaxConstant;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 税务主体公共business
 */
public class ItpTaxOrgCommonBusiness {

    /**
     * 判断指定税务组织是不是纳税主体
     *
     * @param orgId 税务组织id
     * @return true-是纳税主体，false-不是纳税主体
     */
    public static boolean isTaxcMainByOrgId(Long orgId) {
        // The result counts as a taxpayer only when it is non-null, successful and its data is
        // true, so the returned getData() is always true. A failed call and a false answer both
        // give false.
        TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId);
        //返回值null或false，均认定orgId不是纳税主体
        if (!ObjectUtils.isEmpty(taxcMainByOrgId) && taxcMainByOrgId.isSuccess()
                && taxcMainByOrgId.getData()) {
            return taxcMainByOrgId.getData();
        }
        return false;
    }

    /**
     * 查询当前用户在当前应用下具有操作权限的纳税主体id列表
     * return List<Long> 纳税主体id列表
     */
    public static List<Long> queryTaxcOrgIdWithPerm(IFormView view) {
        // The app id and entity id come from the view, the fourth argument is a fixed permission
        // item literal, and the fifth filter is left null.
        TaxResult<List<Long>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcOrgIdWithPerm(RequestContext.get().getCurrUserId(), view.getFormShowParameter().getAppId(), view.getEntityId(), "47150e89000000ac", null);
        // A failed call and an empty list both fall through to a new empty list, so callers cannot
        // tell the two cases apart.
        if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            return listTaxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
     * 查询当前用户已分配权限的组织列表
     *
     * @param viewNumber 组织所属视图，根据这个视图查询用户有权限的组织id列表
     * @return List<Long> 纳税主体id列表
     */
    public static List<Long> queryOrgIdByViewWithPerm(String viewNumber) {
        // Unlike queryTaxOrgWithPerm, the view number comes from the caller and success is read
        // from isSuccess.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(RequestContext.get().getCurrUserId(), viewNumber);
        if (taxResult.isSuccess() && !ObjectUtils.isEmpty(taxResult.getData())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
     * 获取当前用户的所有有申报权限的组织（包括下级非单据组织）
     *
     * @param view       视图
     * @param permItemId 具体的权限项id
     * @return List<Long> 纳税主体id列表
     */
    public static List<Long> getAllPermOrgs(IFormView view, String permItemId) {
        // The permission item id is supplied by the caller here, instead of the fixed literal used
        // in queryTaxcOrgIdWithPerm.
        TaxResult<List<Long>> permOrgs = PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), view.getFormShowParameter().getAppId(), view.getEntityId(), permItemId);
        if (permOrgs.isSuccess() && !ObjectUtils.isEmpty(permOrgs.getData())) {
            return permOrgs.getData();
        }
        return new ArrayList<>();
    }

    /**
     * 根据所属主体id查询纳税主体信息
     *
     * @param orgId 组织id
     * @return DynamicObject 税务主体
     */
    public static DynamicObject queryTaxcMainByOrgId(Long orgId) {
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        // Returns null on failure or on empty data, so callers must null-check the result.
        if (taxResult.isSuccess() && !ObjectUtils.isEmpty(taxResult.getData())) {
            return taxResult.getData();
        }
        return null;
    }

    /**
     * @return List<Long> 查询有权限的纳税人维护
     */
    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm() {
        // The second filter argument is null, so the result depends only on the current user's
        // permissions.
        TaxResult<List<Long>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), null);
        if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            return listTaxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
     * 从纳税主体信息中查询是纳税人的所有纳税主体id
     *
     * @return List<Long> 查询纳税人维护
     */
    public static List<Long> queryTaxcMain() {
        TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainByIsTaxpayer(null);
        if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            // Each record is mapped to its "orgid.id" value. The list keeps the service's order
            // and is not de-duplicated.
            return listTaxResult.getData().stream().map(o -> o.getLong("orgid.id")).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    /**
     * 根据组织id列表查询税务组织信息
     *
     * @param orgIds 组织id列表
     * @return List<DynamicObject> 税务组织列表
     */
    public static List<DynamicObject> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        TaxResult<List<DynamicObject>> listTaxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(orgIds, null);
        // This method, unlike most others here, also guards against a null TaxResult before
        // reading isSuccess.
        if (!ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            return listTaxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
     * 查询具有权限的税务组织
     *
     * @param userId 用户id
     * @return List<Long>  税务组织id列表
     */
    public static List<Long> queryTaxOrgWithPerm(long userId) {
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(userId, "40", true);
        // Success is decided by comparing the result code, ignoring case, with the success code,
        // and the data is returned without the non-empty check the other methods apply.
        if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }


    /**
     * @param view         view
     * @param orgId        税务组织id
     * @param appId        appId
     * @param categoryType categoryType
     * @return 检查通过返回false
     */
    public static boolean check(IFormView view, String orgId, String appId, String categoryType) {
        // In this method true means the caller should stop, and false means the checks passed.
        if (orgId == null) {
            return true;
        }

        List<Long> taxOrgWithPerm = ItpTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
        // The org must be among the current user's permitted taxpayer orgs. orgId is parsed only
        // when that list is non-empty, and a non-numeric id throws NumberFormatException.
        if (!org.apache.commons.lang3.ObjectUtils.isEmpty(taxOrgWithPerm) && taxOrgWithPerm.contains(Long.valueOf(orgId))) {
            // The license check reports TRUE when the org may not be used for this app.
            TaxResult<Boolean> taxResult = TaxcLicenseCheckDataServiceHelper.check(Long.valueOf(orgId), appId);

            if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(taxResult) && taxResult.isSuccess() && Boolean.TRUE.equals(taxResult.getData())) {
                // This message uses resource key _1, separate from the _0 key used for the
                // not-permitted case below, though both carry the same default text.
                view.showErrorNotification(ResManager.loadKDString("未找到可用的纳税主体。", "ItpTaxOrgCommonBusiness_1", "taxc-itp-business", new Object[0]));
                return true;
            }

            // Permitted org whose license check did not return TRUE, so the entry may continue.
            return false;
        }
        view.showErrorNotification(ResManager.loadKDString("未找到可用的纳税主体。", "ItpTaxOrgCommonBusiness_0", "taxc-itp-business", new Object[0]));

        return true;
    }

    /**
     * 集中申报入口之前的校验
     *
     * @param orgId        组织id
     * @param appId        应用id
     * @param categoryType 申报类型
     * @return boolean orgId为空、非纳税主体或许可校验结果为true时返回true，否则返回false
     */
    public static boolean check(String orgId, String appId, String categoryType) {
        // The return value follows the same convention as the overload above: true blocks and
        // false allows.
        if (orgId == null) {
            return true;
        }
        //如果不是纳税主体，不需要校验
        if (!isTaxcMainByOrgId(Long.parseLong(orgId))) {
            // Non-taxpayer orgs return true at once, without calling the license service.
            return true;
        }
        TaxResult<Boolean> taxResult = TaxcLicenseCheckDataServiceHelper.check(Long.valueOf(orgId), appId);
        //只有返回true时说明不允许申报，其他返回为false的情况都允许申报
        if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(taxResult) && taxResult.isSuccess() && Boolean.TRUE.equals(taxResult.getData())) {
            return true;
        }
        return false;
    }

    //获取税务组织主体参数
    public static Long getParameterSettingValueDefaultOrgId(Long curUserOrgId, Long userId) {
        // This is the same query as queryTaxOrgWithPerm, but here success is read from isSuccess.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(userId, "40", true);
        if (taxResult.isSuccess()) {
            // For example, with current org 100: a permitted list of [200, 100] returns 100, and a
            // list of [200, 300] returns 200, the first entry.
            if (taxResult.getData().contains(curUserOrgId)) {
                //主组织包含在权限列表直接返回
                return curUserOrgId;
            }
            if (!CollectionUtils.isEmpty(taxResult.getData())) {
                //主组织不包含在权限列表，返回权限列表里的第一个使用组织
                return taxResult.getData().get(0);
            }
            //没有任何使用权限，返回根节点
            TaxResult<Long> rootOrgResult = ViewDataServiceHelper.getRootOrgId();
            // Reached only when the permitted list is empty. If the root lookup also fails, the
            // method returns null, the same as when the permission query fails.
            if (rootOrgResult.isSuccess()) {
                return rootOrgResult.getData();
            }
            return null;
        }
        return null;
    }

    /**
     * 根据组织和纳税人资格id查询是否高企
     *
     * @param orgId          组织id
     * @param taxationsys    纳税人类型
     * @param skssqq         申报起始日期
     * @param skssqz         申报结束日期
     * @return boolean       true-是高企，false-不是高企
     */
    public static boolean checkTaxcMainIsHighTechCompany(Long orgId, Long taxationsys, Date skssqq, Date skssqz) {
        // 仅纳税人类型为1时判断
        if (taxationsys != 1L) {
            // Only taxationsys equal to 1 is evaluated. Any other value returns false without a
            // query.
            return false;
        }
        TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(Collections.singletonList(orgId), taxationsys, true);
        if (!ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            // Only the first returned record's qualification entries are examined.
            DynamicObject dynamicObject = listTaxResult.getData().get(0);
            DynamicObjectCollection apiTaxEntityColl = dynamicObject.getDynamicObjectCollection("apitudeentryentity");
            if (!ObjectUtils.isEmpty(apiTaxEntityColl)) {
                for (DynamicObject apiTaxEntity : apiTaxEntityColl) {
                    String apitudetype = apiTaxEntity.getString("apitudetype");
                    String companytype = apiTaxEntity.getString("companytype.number");
                    boolean yxsy = apiTaxEntity.getBoolean("yxsy");
                    Date apitudestartdate = apiTaxEntity.getDate("apitudestartdate");
                    Date apitudeenddate = apiTaxEntity.getDate("apitudeenddate");
                    // An entry counts only if its type equals APITUDE_TYPE_TEC, its company type
                    // number is "HT001", and its yxsy flag is set.
                    if (TaxConstant.APITUDE_TYPE_TEC.equals(apitudetype) && "HT001".equals(companytype) && yxsy) {
                        // When there is no end date, the qualification is open-ended: it matches
                        // if the period start is on or after the qualification start. Otherwise
                        // the loop moves on to the next entry.
                        if (ObjectUtils.isEmpty(apitudeenddate)) {
                            if (skssqq.getTime() >= apitudestartdate.getTime()) {
                                return true;
                            }
                            continue;
                        }
                        // The match needs either period endpoint to fall inside the window. With a
                        // window of [10, 20], a period of [5, 12] matches through its end, but a
                        // period of [5, 25] covers the whole window with neither endpoint inside,
                        // so it does not match.
                        if (skssqq.getTime() >= apitudestartdate.getTime() && skssqq.getTime() <= apitudeenddate.getTime()) {
                            return true;
                        } else if (skssqz.getTime() >= apitudestartdate.getTime() && skssqz.getTime() <= apitudeenddate.getTime()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取有效税务主体
     *
     * @param taxationsysId 纳税人资格id
     * @return 有效税务主体ids
     */
    public static List<Long> queryValidTaxOrg(Long taxationsysId) {
        // The results are filtered by the given taxpayer qualification id, with the third flag set
        // to true. As in queryTaxOrgWithPerm, success is judged by the result code.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), taxationsysId, true);
        if (StringUtil.equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
     * 查询当前登陆用户已经分配了权限的纳税主体Id
     *
     * @return 纳税主体id列表
     */
    public static List<Long> queryTaxcOrgIdByIsTaxpayerWithPerm() {

        // Passes a null filter, and guards against a null result as well as failure and empty
        // data.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcOrgIdsWithPerm(RequestContext.get().getCurrUserId(), null);
        if (!ObjectUtils.isEmpty(taxResult) && taxResult.isSuccess() && !ObjectUtils.isEmpty(taxResult.getData())) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

}
