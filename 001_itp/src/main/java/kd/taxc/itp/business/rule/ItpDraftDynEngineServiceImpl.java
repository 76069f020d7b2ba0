/*
 * Fetches accrual draft data dynamically from rule access configurations. businessHandler gathers
 * the configurations matched to each organization, totals their amounts via getAllOrgAccessAmount
 * and assembles the result with handleBuildRuleFetchMainDto. The time conversion override sets the
 * date range for custom-source queries, and dates in the extend parameters always win over
 * computed ones.
 */
package kd.taxc.itp.business.rule;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 根据条件动态获取计提数据
 **/
public class ItpDraftDynEngineServiceImpl extends ItpDraftEngineServiceImpl {
    private static Log logger = LogFactory.getLog(ItpDraftDynEngineServiceImpl.class);
    /**
     * Uses itp_accessconfig, the same entity ItpDraftAccessConfigServiceImpl reads.
     */
    public ItpDraftDynEngineServiceImpl() {
        accessConfigEntityName = "itp_accessconfig";
    }


    @Override
    protected RuleAccessConfigService registerRuleAccessConfigService() {
        return this.getRuleFetchBusiness();
    }

    public RuleFetchMainDto businessHandler(RuleEngineParamDto engineParamDto) {
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(),
                engineParamDto.getSkssqq(), engineParamDto.getSkssqz(),
                engineParamDto.getTemplateId(), engineParamDto.getDraftPurpose());
        // 获取所有组织匹配的归集配置
        Map<Long, List<DynamicObject>> orgMatchAccessConfigMap = getAllOrgMatchAccessConfigMap(engineParamDto);
        // Amounts are computed per organization from the matched configurations, then assembled
        // into the returned DTO.
        ruleFetchMainDto = this.handleBuildRuleFetchMainDto(engineParamDto,
                this.getAllOrgAccessAmount(engineParamDto, orgMatchAccessConfigMap));
        return ruleFetchMainDto;
    }

    /**
     * 时间转换
     */
    @Override
    protected Date[] timeConversionBeforeCustomSourceQuery(RuleEngineParamDto engineParamDto, RuleAccessDetailDto detailRowDto){

        //是否按年度匹配期间
        boolean convertDate = true;
        // Without a detail row the start date is always moved to the first day of the year. Only
        // the advanced setting snzhqs keeps the period start, which also means detailRowDto is
        // non-null in the branch below.
        if (ObjectUtils.isNotEmpty(detailRowDto)) {
            convertDate = !"snzhqs".equals(detailRowDto.getAdvancedConfJson());
        }

        // 累计值时间转换，优先取扩展参数中的时间
        Date customsourceSkssqq = (Date) engineParamDto.getExtendParams().get("customsource_skssqq");
        if (customsourceSkssqq == null) {
            customsourceSkssqq = convertDate ? DateUtils.getFirstDateOfYear(engineParamDto.getSkssqq()) : engineParamDto.getSkssqq();

            // The condition JSON is rendered as a filter on the declaration main table. If it
            // limits the query to adjusted periods, the start becomes the period end, so only that
            // period is queried. A failed build is logged and leaves the period start in place.
            if(!convertDate){
                //取数条件限定调整期间时，起始日期取属期止
                try{
                    //构建过滤条件
                    String filterString = FilterBuilderUtils.buildFilter(detailRowDto.getConditionJson(), MultiTableEnum.TSD001.getDeclareMainTable()).toString();

                    boolean flag = filterString.contains("isadjustperiod = '1'");
                    if(flag){
                        customsourceSkssqq = engineParamDto.getSkssqz();
                    }
                }catch (Exception e){
                    logger.info(e.getMessage());
                }
            }
        }
        // The end date is never converted to a year boundary: it is the extend parameter, or else
        // the period end.
        Date customsourceSkssqz = (Date) engineParamDto.getExtendParams().get("customsource_skssqz");
        if (customsourceSkssqz == null) {
            customsourceSkssqz = engineParamDto.getSkssqz();
        }
        Date[] timeAfterConversion = {customsourceSkssqq,customsourceSkssqz};
        return timeAfterConversion;
    }

}
