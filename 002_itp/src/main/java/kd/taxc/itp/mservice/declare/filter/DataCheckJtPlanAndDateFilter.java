/*
 * Checks that the organization has a usable accrual plan for the requested tax system and period,
 * and that the period's start and end dates fit that plan's cycle. The plan is looked up through
 * ItpJtPlanBussiness. checkProvisionPeriod compares dates as yyyy-MM-dd strings, so time of day
 * never matters.
 */
package kd.taxc.itp.mservice.declare.filter;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.itp.business.provision.jtplan.ItpJtPlanBussiness;
import kd.taxc.itp.mservice.declare.pojo.DataResultVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 解析计提方案计提周期并验证开始结束日期是否满足
 */
public class DataCheckJtPlanAndDateFilter extends AbstractDataCheckFilter {
    @Override
    public DataResultVo doCheckData(DataResultVo vo, AccrualRequest requestVo) {
        //构建类型
        String type = "sdsjt_bd".equalsIgnoreCase(requestVo.getCategory()) ? "bdzt" : "jtzt";
        // The category maps to "bdzt" for "sdsjt_bd" in any case, or to "jtzt" otherwise. The
        // lookup also takes the fixed code "3" and both period dates.
        List<String> planList = ItpJtPlanBussiness.querySharePlanByOrgIdsAndTaxsystemZt(Collections.singletonList(Long.valueOf(requestVo.getOrgId())), requestVo.getTaxsystem(),"3",type,requestVo.getSkssqq(),requestVo.getSkssqz());
        if(ObjectUtils.isNotEmpty(planList)){
            // The plan cycle is read from the second entry of the list, so the lookup result must
            // have at least two entries.
            String plan = planList.get(1);
            if(ObjectUtils.isEmpty(plan)){
                return DataResultVo.fail(ResManager.loadKDString("未找到可用的计提方案",
                        "DataCheckJtPlanAndDateFilter_0", "taxc-itp-mservice", new Object[0]));
            }

            if (!checkProvisionPeriod(requestVo.getSkssqq(),requestVo.getSkssqz(),plan)){
                return DataResultVo.fail(ResManager.loadKDString("当前计提方案下此计提期间不正确",
                        "DataCheckJtPlanAndDateFilter_1", "taxc-itp-mservice", new Object[0]));
            }
            return DataResultVo.success("check JtPlanAndDate success",true);
        }
        // An empty or null list fails with the same message as a blank plan entry.
        return DataResultVo.fail(ResManager.loadKDString("未找到可用的计提方案",
                "DataCheckJtPlanAndDateFilter_0", "taxc-itp-mservice", new Object[0]));
    }

    /**
     * Every plan requires the start to be the first day of a month. The end must then be the last
     * day of the month two months later for "season", the last day of the start's year for "year",
     * or the last day of the start's month for "month". Any other plan value passes once the start
     * check succeeds.
     */
    private boolean checkProvisionPeriod(Date startDate, Date endDate, String provisionPlan) {
        // 校验 startDate 是否为月份的第一天
        if (!DateUtils.format(DateUtils.getFirstDateOfMonth(startDate), "yyyy-MM-dd")
                .equalsIgnoreCase(DateUtils.format(startDate, "yyyy-MM-dd"))) {
            return false;
        }

        // 根据 provisionPlan 判断 endDate 是否合理
        if ("season".equals(provisionPlan)) {
            // 季度 + 2 个月
            Date end = DateUtils.addMonth(startDate, 2);
            // Example: a start on the first of April needs an end on the thirtieth of June, and a
            // start on the first of May needs the thirty-first of July.
            if (!DateUtils.format(DateUtils.getLastDateOfMonth(end), "yyyy-MM-dd").equalsIgnoreCase(
                    DateUtils.format(endDate, "yyyy-MM-dd"))) {
                return false;
            }
        } else if ("year".equals(provisionPlan)) {
            // 开始日期所在年份的最后一天
            Date end = DateUtils.getLastDateOfYear(startDate);
            // The year end is taken from the start date, so a start on the first of March needs an
            // end on the thirty-first of December of the same year.
            if (!DateUtils.format(DateUtils.getLastDateOfMonth(end), "yyyy-MM-dd").equalsIgnoreCase(
                    DateUtils.format(endDate, "yyyy-MM-dd"))) {
                return false;
            }
        } else if ("month".equals(provisionPlan)) {
            // 等于 startDate 所在月份的最后一天
            if (!DateUtils.format(DateUtils.getLastDateOfMonth(startDate), "yyyy-MM-dd").equalsIgnoreCase(
                    DateUtils.format(endDate, "yyyy-MM-dd"))) {
                return false;
            }
        }

        return true;
    }
}
