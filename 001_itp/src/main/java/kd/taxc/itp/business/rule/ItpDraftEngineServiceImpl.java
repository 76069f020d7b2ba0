/*
 * Extends the shared rule engine for the "itp_accessconfig" access configuration. It sets the
 * query dates for custom sources and expands one tax org into its summary group members. It merges
 * per-org access results into one main DTO, grouped by project. It also narrows report-column
 * filters to a template before results are built. The engine drives these hooks; the only state it
 * shares is the config service singleton and the inherited entity name, field names and
 * `entryentity` key. Draft save/delete is a no-op here.
 */
package kd.taxc.itp.business.rule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleEngineService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.taxorg.ItpTaxcOrgGroupCommonBusiness;
import kd.taxc.itp.common.constant.DraftConstant;

import org.apache.commons.lang3.ObjectUtils;

public class ItpDraftEngineServiceImpl extends AbstractRuleEngineService {
    /**
     * Only used to record the message of a filter-building failure, at info level, without the
     * stack trace.
     */
    private static Log logger = LogFactory.getLog(ItpDraftEngineServiceImpl.class);

    public ItpDraftEngineServiceImpl() {
        // The base engine reads this name, and it is also stamped onto every cell summary created
        // in handleBuildRuleFetchMainDto.
        this.accessConfigEntityName = "itp_accessconfig";
    }

    /**
     * Holder idiom: the nested class is initialised only on the first getRuleFetchBusiness call.
     * So the config service is created lazily and exactly once, with thread safety given by JVM
     * class initialisation.
     */
    private static class RuleAccessConfigServiceInner {
        private static final RuleAccessConfigService ruleFetchBusiness = new ItpDraftAccessConfigServiceImpl();
    }

    public static RuleAccessConfigService getRuleFetchBusiness() {
        return RuleAccessConfigServiceInner.ruleFetchBusiness;
    }

    @Override
    protected RuleAccessConfigService registerRuleAccessConfigService() {
        return getRuleFetchBusiness();
    }

    @Override
    protected Date[] timeConversionBeforeCustomSourceQuery(RuleEngineParamDto engineParamDto, RuleAccessDetailDto detailRowDto) {
        boolean convertDate = true;
        // A null detail row keeps convertDate true, so the year-start rule applies. Only the
        // "snzhqs" advanced setting keeps the period start as given.
        if (ObjectUtils.isNotEmpty(detailRowDto)) {
            convertDate = !"snzhqs".equals(detailRowDto.getAdvancedConfJson());
        }
        Date customsourceSkssqq = (Date) engineParamDto.getExtendParams().get("customsource_skssqq");
        if (customsourceSkssqq == null) {
            customsourceSkssqq = convertDate ? DateUtils.getFirstDateOfYear(engineParamDto.getSkssqq()) : engineParamDto.getSkssqq();
            if (!convertDate) {
                // Without year conversion, the condition JSON is rendered as a filter on the
                // declaration main table. If it selects adjustment periods (isadjustperiod = '1'),
                // the start is pushed to skssqz, which collapses the range to the period end. If
                // rendering fails, the message is logged and the start stays at skssqq.
                try {
                    String filterString = FilterBuilderUtils.buildFilter(detailRowDto.getConditionJson(), MultiTableEnum.TSD001.getDeclareMainTable()).toString();
                    boolean flag = filterString.contains("isadjustperiod = '1'");
                    if (flag) {
                        customsourceSkssqq = engineParamDto.getSkssqz();
                    }
                } catch (Exception e) {
                    logger.info(e.getMessage());
                }
            }
        }
        Date customsourceSkssqz = (Date) engineParamDto.getExtendParams().get("customsource_skssqz");
        // The end date defaults to the request's period end, whatever the advanced setting.
        if (customsourceSkssqz == null) {
            customsourceSkssqz = engineParamDto.getSkssqz();
        }
        return new Date[]{customsourceSkssqq, customsourceSkssqz};
    }

    @Override
    protected List<RuleEngineParamDto> handleSummaryTaxOrgList(RuleEngineParamDto ruleEngineParamDto) {
        List<RuleEngineParamDto> allSummaryTaxOrglist = new ArrayList();
        allSummaryTaxOrglist.add(ruleEngineParamDto);
        QFilter orgFilter = new QFilter("orgrow.orgid", "=", ruleEngineParamDto.getTaxOrgId());
        QFilter declareFilter = new QFilter("orgrow.declaration", "=", "2");
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        Date skssqq = ruleEngineParamDto.getSkssqq();
        Date skssqz = ruleEngineParamDto.getSkssqz();
        QFilter effectiveFilter = new QFilter("status", "=", "2");
        // Asks for groups of tax type "qysds" in which this org has declaration "2", passing "2"
        // as the last argument.
        DynamicObjectCollection collection = ItpTaxcOrgGroupCommonBusiness.queryOrgGroupByDeclaration(ruleEngineParamDto.getTaxOrgId(), "2", "qysds", "2");
        // A group is kept only when its effectdate..invaliddate span overlaps skssqq..skssqz,
        // meaning the intersection is non-null. Duplicate group ids are removed before the member
        // lookup.
        List<Long> idList = collection.stream().filter((o) -> {
            return null != DateUtils.getIntersectionDate(o.getDate("effectdate"), o.getDate("invaliddate"), skssqq, skssqz);
        }).map((s) -> {
            return s.getLong("id");
        }).distinct().collect(Collectors.toList());
        if (ObjectUtils.isNotEmpty(idList)) {
            QFilter idFilter = (new QFilter("id", "in", idList));
            // Member rows of the kept groups are those with declaration "3". Each row's
            // orgrow.orgid becomes one extra org to fetch.
            List<DynamicObject> dynamicObjects = ItpTaxcOrgGroupCommonBusiness.queryOrgGroupByIdsAndDeclaration(idList, "3");
            List<Long> orgids = dynamicObjects.stream().map((o) -> {
                return o.getLong("orgrow.orgid");
            }).collect(Collectors.toList());
            orgids.stream().forEach((row) -> {
                // Each member gets the request's period, template, filters, extend params and
                // draft purpose. Only the tax org id differs.
                allSummaryTaxOrglist.add(new RuleEngineParamDto(row, ruleEngineParamDto.getSkssqq(), ruleEngineParamDto.getSkssqz(), ruleEngineParamDto.getTemplateId(), ruleEngineParamDto.getAccessWhereFilter(), ruleEngineParamDto.getSharingPlanWhereFilter(), ruleEngineParamDto.getExtendParams(), ruleEngineParamDto.getDraftPurpose()));
            });
        }

        return allSummaryTaxOrglist;
    }

    @Override
    protected RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto, List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult) {
        // The main DTO starts at the "originalSkssqq" extend param rather than at skssqq, so it is
        // null when that param is absent.
        Date originalSkssqq = (Date) engineParamDto.getExtendParams().get("originalSkssqq");
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(), originalSkssqq, engineParamDto.getSkssqz(), engineParamDto.getTemplateId(), engineParamDto.getDraftPurpose());
        Set<String> accessProjectIdList = new HashSet<>();
        allOrgAccessResult.stream().forEach((orgMap) -> {
            orgMap.entrySet().stream().forEach((orgEntry) -> {
                orgEntry.getValue().stream().forEach((ruleRow) -> {
                    ruleRow.entrySet().stream().forEach((accessDetailList) -> {
                        accessDetailList.getValue().forEach((detailDto) -> {
                            accessProjectIdList.add(detailDto.getAccessConfigObject().getString(accessConfig_ProjectId));
                        });
                    });
                });
            });
        });
        Map<String, String> rowColumnAccessProjectMap = getReportItemAccessProjectMap(engineParamDto, accessProjectIdList);
        Map<String, RuleFetchCellSummaryDto> cellSummaryDtoMap = new HashMap<>();
        allOrgAccessResult.stream().forEach((orgMap) -> {
            orgMap.entrySet().stream().forEach((orgEntry) -> {
                Long orgId = orgEntry.getKey();
                List<Map<String, List<RuleAccessDetailDto>>> singleOrgAllAccessResultList = orgEntry.getValue();

                // Each per-config map under this org yields at most one card, from its entryentity
                // list.
                for (Map<String, List<RuleAccessDetailDto>> singleAccessConfigResultMap : singleOrgAllAccessResultList) {
                    singleAccessConfigResultMap.entrySet().stream().filter((entry) -> {
                        return StringUtil.equalsIgnoreCase(entry.getKey(), entryentity);
                    }).forEach((entry) -> {
                        List<RuleAccessDetailDto> accessDetailDtoList = entry.getValue();
                        List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList(accessDetailDtoList.size());
                        BigDecimal sumFetchAmount = BigDecimal.ZERO;
                        BigDecimal sumOriginAmount = BigDecimal.ZERO;
                        DynamicObject accessConfigObject = null;
                        for (RuleAccessDetailDto accessDetailDto : accessDetailDtoList) {
                            // The config object comes from the first detail that carries one. Rule
                            // id, name and project are read from it after the loop.
                            if (ObjectUtils.isEmpty(accessConfigObject)) {
                                accessConfigObject = accessDetailDto.getAccessConfigObject();
                            }

                            RuleFetchDetailDto fetchDetailDto = new RuleFetchDetailDto(accessDetailDto.getSkssqq(), accessDetailDto.getSkssqz(), accessDetailDto.getBizName(), accessDetailDto.getDataSource(), accessDetailDto.getAmountField(), accessDetailDto.getBaseDataType(), accessDetailDto.getFetchType(), accessDetailDto.getFetchDirection(), accessDetailDto.getFetchAmount(), accessDetailDto.getOriginAmount(), accessDetailDto.getAbsolute(), accessDetailDto.getFilterCondition());
                            // Every detail's start is reset to the first day of the year of
                            // originalSkssqq, whatever start the fetch reported.
                            fetchDetailDto.setSkssqq(DateUtils.getFirstDateOfYear(originalSkssqq));
                            fetchDetailDto.setConditionJson(accessDetailDto.getConditionJson());
                            ruleFetchDetailDtoList.add(fetchDetailDto);
                            // Card totals are plain sums over the details. For example, fetch
                            // amounts 100 and 50 give a card amount of 150, and origin amounts add
                            // up the same way.
                            sumFetchAmount = sumFetchAmount.add(accessDetailDto.getFetchAmount());
                            sumOriginAmount = sumOriginAmount.add(accessDetailDto.getOriginAmount());
                        }

                        // With an empty detail list no config object is found, so the ids and
                        // names are empty strings and the card is grouped under project id "".
                        String ruleId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("id") : "";
                        String ruleName = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("name") : "";
                        String projectName = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(accessConfig_ProjectName) : "";
                        String projectId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(accessConfig_ProjectId) : "";
                        // The rule name fills both name slots of the card, and its amount is the
                        // summed fetch amount.
                        RuleFetchCardDto cardDto = new RuleFetchCardDto(ruleName, ruleId, ruleName, orgId, sumFetchAmount);
                        cardDto.getRuleFetchDetailList().addAll(ruleFetchDetailDtoList);
                        RuleFetchCellSummaryDto cellSummaryDto;
                        List cellSummaryList;
                        // Cards are merged per project id across all orgs. A project seen before
                        // gets the card appended, both amounts added, and the rule id chained with
                        // "#": rule 11 followed by rule 22 gives "11#22".
                        if (ObjectUtils.isNotEmpty(cellSummaryDtoMap.get(projectId))) {
                            cellSummaryDto = cellSummaryDtoMap.get(projectId);
                            cellSummaryDto.getRuleFetchCardList().add(cardDto);
                            cellSummaryDto.setAmount(cellSummaryDto.getAmount().add(sumFetchAmount));
                            cellSummaryDto.setOriginAmount(cellSummaryDto.getOriginAmount().add(sumOriginAmount));
                            cellSummaryDto.setRuleId(cellSummaryDto.getRuleId() + "#" + ruleId);
                            cellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
                            // A summary is added to the main list when it is first created, so
                            // this check keeps it from being listed twice.
                            if (!cellSummaryList.contains(cellSummaryDto)) {
                                ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                            }
                        } else {
                            List<RuleFetchCardDto> ruleFetchCardList = new ArrayList();
                            ruleFetchCardList.add(cardDto);
                            // The summary's label is looked up from the first pass's project map.
                            // It is null when the project id has no report item.
                            cellSummaryDto = new RuleFetchCellSummaryDto(accessConfigEntityName, ruleId, projectId, rowColumnAccessProjectMap.get(projectId), sumFetchAmount, sumOriginAmount);
                            cellSummaryDto.getRuleFetchCardList().addAll(ruleFetchCardList);
                            ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                            cellSummaryDtoMap.put(projectId, cellSummaryDto);
                        }

                    });
                }

            });
        });
        return ruleFetchMainDto;
    }

    @Override
    protected void saveOrDelDraftData(RuleFetchMainDto fetchSummaryDtoList) {
    }

    @Override
    protected Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId, RuleEngineParamDto engineParamDto, DynamicObject accessConfig) {
        Map<String, List<RuleAccessDetailDto>> map = super.handleBuildRuleAccessDetailDto(orgId, engineParamDto, accessConfig);
        for (Map.Entry<String, List<RuleAccessDetailDto>> entry : map.entrySet()) {
            List<RuleAccessDetailDto> list = entry.getValue();
            for (RuleAccessDetailDto dto : list) {
                String baseDataType = dto.getBaseDataType();
                dto.setConditionJson(buildFilter(dto.getAdvancedConfJson(), dto.getConditionJson(), dto.getBaseDataType(),engineParamDto.getTemplateId()));
            }
        }
        return map;
    }

    /**
     * Returns null or empty conditions unchanged. Other conditions are deserialized into a
     * FilterCondition. Only for base data type "tpo_col_member" are two AND-ed EQUAL rows
     * appended, on templateid.number and templatetype.number, and the result re-serialized. For
     * any other type the input string is returned as is.
     */
    public String buildFilter(String advancedConfJson,String conditionjson, String baseDataType,Long templateId) {
        if (StringUtil.isEmpty(conditionjson)) {
            return conditionjson;
        } else {
            Map<String, Object> filterConditionMap = SerializationUtils.fromJsonString(conditionjson, Map.class);
            List<IDataEntityType> dts = new ArrayList<>();
            dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
            dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
            // The serializer must know both FilterCondition and SimpleFilterRow to rebuild the
            // nested rows, and the same instance re-serializes them below.
            DcJsonSerializer ser = new DcJsonSerializer(dts);
            FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
            // Restrict report-column members to the matching template and template type
            if (StringUtil.equalsIgnoreCase(baseDataType, "tpo_col_member")) {
                Long template_Id = 0L;
                String template_Number = "";
                String template_type = "";
                // The advanced setting picks the family: "snzhqs" gives the sdsjt/INCOME-TAX-ADJ
                // pair, anything else the jtysbbd/PRO-DECLARE-THAN pair. In both branches, a
                // request template equal to DraftConstant.sdsjt_bd_id picks the "_bd" variant, and
                // any other template the "_jt" one.
                if ("snzhqs".equals(advancedConfJson)) {
                    template_Id = DraftConstant.sdsjt_jt_id;
                    template_Number = "INCOME-TAX-ADJ-JT";
                    template_type = "sdsjt_jt";
                    if(DraftConstant.sdsjt_bd_id.equals(templateId)){
                        template_Id = DraftConstant.sdsjt_bd_id;
                        template_type = "sdsjt_bd";
                        template_Number = "INCOME-TAX-ADJ-BD";
                    }
                }
                else {
                    template_Id = DraftConstant.jtysbbd_jt_id;
                    template_Number = "PRO-DECLARE-THAN-JT";
                    template_type = "jtysbbd_jt";
                    if(DraftConstant.sdsjt_bd_id.equals(templateId)){
                        template_Id = DraftConstant.jtysbbd_bd_id;
                        template_type = "jtysbbd_bd";
                        template_Number = "PRO-DECLARE-THAN-BD";
                    }
                }

                List<SimpleFilterRow> filterList = new ArrayList();
                FilterValue templateIdFilterValue = new FilterValue();
                // The filter value carries the template id as its id and the template number as
                // its value. The row compares on templateid.number.
                templateIdFilterValue.setId(template_Id.toString());
                templateIdFilterValue.setValue(template_Number);
                filterList.add(new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), "templateid.number", "", String.valueOf(LogicOperate.AND.getValue()), Collections.singletonList(templateIdFilterValue)));
                FilterValue templateTypeFilterValue = new FilterValue();
                templateTypeFilterValue.setValue(template_type);
                templateTypeFilterValue.setId(template_type);
                filterList.add(new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), "templatetype.number", "", String.valueOf(LogicOperate.AND.getValue()), Collections.singletonList(templateTypeFilterValue)));
                // The new rows are appended after the existing ones, so the configured conditions
                // stay and are AND-ed with the template restriction.
                filterCondition.getFilterRow().addAll(filterList);
                Map<String, Object> lastConditionMap = ser.serializeToMap(filterCondition, null);
                // The reassigned string is what the caller stores back into the detail row's
                // condition JSON.
                conditionjson = SerializationUtils.toJsonString(lastConditionMap);
            }
            return conditionjson;
        }
    }

}
