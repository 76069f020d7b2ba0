/*
 * Runs the draft adjustment steps for a tax period. adjust picks adjusting or cancelling from the
 * operation name. queryCompareMainDraft then finds the previous year's comparison bill and stores
 * the candidate count in the VO. When a bill is found, each enum service is asked in declaration
 * order whether it applies, and if so it runs against that bill. All services write into the one
 * result map.
 */
package kd.taxc.itp.business.papers.adjust.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.papers.ProvisionDeclarationComparisonBusiness;
import kd.taxc.itp.business.papers.adjust.ItpDraftAdjustService;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 调整比较底稿业务，按枚举声明顺序依次执行各调整实例
 **/
public class ItpDraftAdjustBussiness {

    private static Log logger = LogFactory.getLog(ItpDraftAdjustBussiness.class);

    /**
     * Declaration order is execution order, and each constant holds a single service instance
     * created when the enum loads and reused by every call.
     */
    enum ItpDraftAdjustEnum {
        //调整亏损
        ADJUST_TAX_LOSS(new ItpDraftTaxLossAdjustServiceImpl()),
        //调整暂时性差异分析底稿科目
        ADJUST_ZCYCGL_KMBKS(new ItpDraftKmbksAdjustServiceImpl()),
        //二级底稿调整
        ADJUST_SECOND_DRAFT(new ItpSecondDraftFixAdjustServiceImpl()),
        //暂时性差异分析底稿动态行调整
        ADJUST_ZCYCGL_DYNROWNO(new ItpDraftDynrownoAdjustServiceImpl());
        private ItpDraftAdjustService adjustService;

        ItpDraftAdjustEnum(ItpDraftAdjustService adjustService) {
            this.adjustService = adjustService;
        }
    }


    /**
     * 调整数调整入口
     *
     * @param data  前台传入
     * @param operationType 操作按钮
     */
    public void adjust(Map<String, String> result, QueryBussinessVo data, String operationType) {
        // "adjustncs" is matched case-sensitively and "canceladjust" ignoring case; any other
        // value does nothing.
        if ("adjustncs".equals(operationType)) {
            doAdjust(result, data, operationType);
        }
        if ("canceladjust".equalsIgnoreCase(operationType)) {
            cancelAdjust(result, data, operationType);
        }
    }

    /**
     * 调整数
     *
     * @param data
     * @param operationType
     */
    public void doAdjust(Map<String, String> result, QueryBussinessVo data, String operationType) {
        DynamicObject dynamicObject = queryCompareMainDraft(data, operationType);
        // Without a comparison bill no service runs and the result map is left untouched.
        if (ObjectUtils.isNotEmpty(dynamicObject)) {
            ItpDraftAdjustEnum[] values = ItpDraftAdjustEnum.values();
            if (ObjectUtils.isNotEmpty(values)) {
                for (ItpDraftAdjustEnum value : values) {
                    if (value.adjustService.checkIsNeedAdjust(data, dynamicObject)) {
                        value.adjustService.doAdjust(result, data, dynamicObject);
                    }
                }
            }
        }
    }

    /**
     * 调整数取消
     *
     * @param data
     * @param operationType
     */
    public void cancelAdjust(Map<String, String> result, QueryBussinessVo data, String operationType) {
        DynamicObject dynamicObject = queryCompareMainDraft(data, operationType);
        if (ObjectUtils.isNotEmpty(dynamicObject)) {
            ItpDraftAdjustEnum[] values = ItpDraftAdjustEnum.values();
            if (ObjectUtils.isNotEmpty(values)) {
                for (ItpDraftAdjustEnum value : values) {
                    if (value.adjustService.checkIsNeedCancelAdjust(data, dynamicObject)) {
                        value.adjustService.cancelAdjust(result, data, dynamicObject);
                    }
                }
            }
        }
    }


    /**
     * 获取比较底稿信息
     *
     * @param vo
     * @param operationType
     * @return
     */
    public DynamicObject queryCompareMainDraft(QueryBussinessVo vo, String operationType) {
        // Any operation other than "adjustncs" looks for bills already adjusted ("yes").
        String adjustStatus = "adjustncs".equals(operationType) ? "no" : "yes";
        Long draftId = ItpMultiDataQueryBussiness.queryDraftId(vo.getTemplatetype(), vo.getOrgId(), vo.getSkssqq(), vo.getSkssqz(),new QFilter("taxsystem", "=", vo.getTaxsystem()));
        // "C" is passed to getData as the required bill status.
        Map.Entry<Integer, DynamicObject> entry = getAuditedDeclareThanDraft(vo, draftId, adjustStatus, "C");
        //记录比较底稿数量
        vo.setSize(entry.getKey());
        return entry.getValue();
    }

    /**
     * 调整数处理
     *
     * @param queryParam
     * @param draftId
     * @param adjustStatus
     * @return
     */
    private Map.Entry<Integer, DynamicObject> getAuditedDeclareThanDraft(QueryBussinessVo queryParam, Long draftId, String adjustStatus, String status) {
        logger.info("ItpDraftAdjustBussiness getAuditedDeclareThanDraft draftId :{}", draftId);
        logger.info("ItpDraftAdjustBussiness getAuditedDeclareThanDraft adjustStatus :{}", adjustStatus);
        HashMap<Integer, DynamicObject> map = new HashMap<>();
        // Compares against the previous year: a period ending in year N loads the bills of year
        // N-1.
        Date yearDate = DateUtils.addYear(queryParam.getSkssqz(), -1);
        String template = "sdsjt_bd".equals(queryParam.getTemplatetype()) ? "jtysbbd_bd" : "jtysbbd_jt";
        // The entry adjust-flag filter is applied only for "yes"; for "no" an empty string leaves
        // it out, and unadjusted bills are picked out in the loop below.
        DynamicObject[] dataCollection = ProvisionDeclarationComparisonBusiness.getData(queryParam.getTaxsystem(), queryParam.getOrgId(), queryParam.getAccounttype(), yearDate, template, status, adjustStatus.equals("yes") ? "yes" : "");
        if ("yes".equals(adjustStatus)) {
            if (ObjectUtils.isNotEmpty(dataCollection) && ObjectUtils.isNotEmpty(dataCollection[0].getDynamicObjectCollection("entryentity"))) {
                long draftid = dataCollection[0].getDynamicObjectCollection("entryentity").get(0).getLong("draftid");
                logger.info("ItpDraftAdjustBussiness getAuditedDeclareThanDraft adjust draftid :{}", draftid);
            }
            //取消调整数，取和调整数调整的草稿相同的数据
            Optional<DynamicObject> dataOptional = Arrays.stream(dataCollection).filter(p -> p.getDynamicObjectCollection("entryentity").get(0).getLong("draftid") == draftId.longValue()).findFirst();
            if (dataOptional.isPresent()) {
                // The key is the number of bills loaded, not the number of matches.
                map.put(dataCollection.length, dataOptional.get());
            } else {
                // With no match the pair (0, null) makes the callers skip every service.
                map.put(0, null);
            }
            // The map holds exactly one entry, so findFirst returns it.
            return map.entrySet().stream().findFirst().get();
        }
        //以下逻辑加载sdbd hjbd的情况
        //过滤后的取list
        List<DynamicObject> dataList = new ArrayList<>(dataCollection.length);
        for (DynamicObject dynamicObject : dataCollection) {
            DynamicObjectCollection entryEntities = dynamicObject.getDynamicObjectCollection("entryentity");
            //无草稿分录，或草稿未调整
            if (entryEntities.isEmpty() || "no".equals(entryEntities.get(0).getString("isadjuest"))) {
                dataList.add(dynamicObject);
            }
        }

        //数据大于1条 但有一个 没有hjbd 数据
        if (dataCollection.length > 1 && dataList.size() == 1 && "sdbd".equals(dataList.get(0).getString("comparisontype"))) {
            map.put(1, null);
            return map.entrySet().stream().findFirst().get();
        }
        DynamicObject data = null;
        // One candidate is used as it is; with several, the first hjbd bill is chosen. With three
        // bills loaded and two unadjusted (one sdbd, one hjbd), the result is (2, the hjbd bill).
        if (dataList.size() == 1) {
            data = dataList.get(0);
        } else if (dataList.size() > 1) {
            data = dataList.stream().filter(o -> "hjbd".equals(o.getString("comparisontype"))).findFirst().get();
        }
        // With no candidates the result is (0, null).
        map.put(dataList.size(), data);
        return map.entrySet().stream().findFirst().get();
    }
}
