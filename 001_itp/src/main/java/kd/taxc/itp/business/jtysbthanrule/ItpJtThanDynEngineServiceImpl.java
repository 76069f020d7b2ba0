/*
 * Turns each taxpayer organisation's matched access configurations into a single fetch result for
 * a report template, with one cell summary per project and entry. businessHandler runs three steps
 * in order: it gets the configurations matched to each organisation, fetches amounts through the
 * inherited getAllOrgAccessAmount, and then assembles the result. handleBuildRuleAccessDetailDto
 * turns every entry row of a configuration into a RuleAccessDetailDto, keyed by entry name.
 * handleBuildRuleFetchMainDto then sums those details into cards and cell summaries. It merges
 * summaries that share a project id and an entry name, across all organisations.
 */
package kd.taxc.itp.business.jtysbthanrule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Field-name constants used below, such as entryentity, bizname, amountfield and vatrate, and
 * helpers such as buildFilter and getReportItemAccessProjectMap are inherited from the parent
 * class.
 */
public class ItpJtThanDynEngineServiceImpl extends ItpJtThanDraftEngineServiceImpl {

    /**
     * The entity name set here is used for the metadata lookups of optional entry fields and is
     * stored on every new cell summary.
     */
    public ItpJtThanDynEngineServiceImpl() {
        //设置取数设置标识
        this.accessConfigEntityName = "itp_jtthan_accessconfig";
    }

    @Override
    protected RuleAccessConfigService registerRuleAccessConfigService() {
        // The rule access service is whatever the inherited getRuleFetchBusiness supplies.
        return getRuleFetchBusiness();
    }

    /**
     * The order matters: amounts can only be fetched once each organisation's matched
     * configurations are known, and the result can only be built once amounts exist.
     */
    public RuleFetchMainDto businessHandler(RuleEngineParamDto engineParamDto) {
        //构建引擎结果主要对象
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(), engineParamDto.getSkssqq(),
                engineParamDto.getSkssqz(), engineParamDto.getTemplateId(), engineParamDto.getDraftPurpose());
        //获取各纳税主体匹配的取数配置
        Map<Long, List<DynamicObject>> orgMatchAccessConfigMap = getAllOrgMatchAccessConfigMap(engineParamDto);
        //按取数配置取值
        List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessAmount = getAllOrgAccessAmount(engineParamDto, orgMatchAccessConfigMap);
        //构建RuleFetchMainDto
        ruleFetchMainDto = handleBuildRuleFetchMainDto(engineParamDto, allOrgAccessAmount);
        // The object returned here is the one built by handleBuildRuleFetchMainDto, so its period
        // start is the originalSkssqq extend parameter rather than the engine parameter's skssqq.
        return ruleFetchMainDto;
    }

    /**
     * Builds one list of access details per entry of the configuration, with the list in row order
     * and keyed by the entry's property name, and then rewrites each detail's condition JSON.
     */
    @Override
    protected Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId, RuleEngineParamDto engineParamDto, DynamicObject accessConfig) {
        //按取数配置的分录构建取数明细
        Map<String, List<RuleAccessDetailDto>> map = new HashMap<>(1);

        Date skssqq = engineParamDto.getSkssqq();

        Date skssqz = engineParamDto.getSkssqz();
        // Only entry properties produce details; plain header fields of the configuration are
        // skipped.
        DataEntityPropertyCollection properties = accessConfig.getDataEntityType().getProperties();
        properties.stream().forEach(property -> {
            if (property instanceof EntryProp) {
                /* 分录标识 */
                String name = property.getName();

                // The suffix is the entry name without its first entryentity.length() characters.
                // Appending it to each base field name selects that entry's own columns, so every
                // entry is read with the same code.
                String suffix = name.substring(entryentity.length());
                /* 分录配置 */
                DynamicObjectCollection collection = accessConfig.getDynamicObjectCollection(name);
                // The vat rate and base data type fields are optional per entry. findProperty
                // returning null for the suffixed name marks them as absent, and a null vat rate
                // property leaves vatRate null for every row of that entry.
                List<RuleAccessDetailDto> detailList = new ArrayList<>(8);

                /* 税率字段，未配置时为空 */
                IDataEntityProperty vatRateProperty = MetadataServiceHelper
                        .getDataEntityType(accessConfigEntityName)
                        .findProperty(vatrate + suffix);

                //取数类型字段
                IDataEntityProperty baseDataTypeProperty = MetadataServiceHelper
                        .getDataEntityType(accessConfigEntityName)
                        .findProperty("basedatatype" + suffix);
                // When the entry has no base data type column, every row is read the legacy way,
                // straight from the referenced amount field object.
                Boolean isContainBasedatatype = false;
                if (null != baseDataTypeProperty) {
                    isContainBasedatatype = true;
                }
                // Each row yields exactly one detail DTO, so an entry with no rows still maps to
                // an empty list.
                for (DynamicObject row : collection) {

                    /* 业务名称 */
                    String bizName = row.getString(bizname + suffix);

                    /* 基础单元 */
                    String amountFieldEntity = "";

                    /* 基础单元编码 */
                    String amountFieldNum = "";

                    // 取数类型
                    String baseDataType = "tctb_datasource_entry";

                    // There are three cases. A data-source-entry type, matched ignoring case,
                    // loads fieldsubname and fieldname from cache by the amount field's id. Any
                    // other type uses the type string as the entity and the amount field id as the
                    // field number, and keeps that type. No type column reads the two names
                    // directly, keeping the default type.
                    if (isContainBasedatatype) {
                        // 取数类型为数据源分录时，从缓存加载字段信息
                        if (StringUtil.equalsIgnoreCase(row.getString("basedatatype" + suffix), "tctb_datasource_entry")) {
                            // 基础单元
                            DynamicObject amountObject = BusinessDataServiceHelper
                                    .loadSingleFromCache(row.getDynamicObject(amountfield + suffix).get("id"), "tctb_datasource_entry", "fieldsubname,fieldname");
                            // 报表名
                            amountFieldEntity = amountObject.getString("fieldsubname");
                            // 字段别名
                            amountFieldNum = amountObject.getString("fieldname");
                        } else {
                            // 报表名
                            amountFieldEntity = row.getString("basedatatype" + suffix);
                            // 字段别名
                            amountFieldNum = row.getDynamicObject(amountfield + suffix).getString("id");
                            // 取数类型
                            baseDataType = row.getString("basedatatype" + suffix);
                        }

                    } else {
                        // 报表名
                        amountFieldEntity = row.getDynamicObject(amountfield + suffix).getString("fieldsubname");
                        // 字段别名
                        amountFieldNum = row.getDynamicObject(amountfield + suffix).getString("fieldname");
                    }
                    // 金额字段id
                    Long amountFieldId = row.getDynamicObject(amountfield + suffix).getLong("id");
                    /* 取数方向 */
                    String dataDirection = row.getString(datadirection + suffix);

                    /* 绝对值 */
                    String absoluteB = row.getString(absolute + suffix);

                    /* 过滤条件 */
                    String filterCondition = row.getString(filtercondition + suffix);

                    /* 数据类型 */
                    String dataType = row.getString(datatype + suffix);

                    /* 数据源id */
                    Long dataSourceId = row.getDynamicObject(ftable + suffix).getLong("id");

                    /* 高级配置 */
                    String advancedConf = row.getString(advancedconf + suffix);

                    // This is the raw condition JSON; it is replaced after all entries are built,
                    // in the filter pass below.
                    String conditionJsonS = row.getString(conditionjson + suffix);

                    /* 高级配置具体细节 advancedconfjson*/
                    String advancedConfJson = row.getString(advancedconfjson + suffix);

                    /* 税率 */
                    BigDecimal vatRate = null != vatRateProperty ? row.getBigDecimal(vatrate + suffix) : null;

                    //构建RuleAccessDetailDto
                    RuleAccessDetailDto detailDto = new RuleAccessDetailDto(
                            accessConfig,
                            orgId,
                            skssqq,
                            skssqz,
                            bizName,
                            dataSourceId,
                            amountFieldId,
                            dataDirection,
                            absoluteB,
                            filterCondition,
                            dataType,
                            advancedConf,
                            conditionJsonS,
                            advancedConfJson,
                            amountFieldEntity,
                            amountFieldNum,
                            vatRate,
                            baseDataType);
                    // Details keep the configuration object itself, which the result builder later
                    // uses for project id, rule id and names.
                    detailList.add(detailDto);
                }
                // Entry property names are distinct within one entity type, so no earlier list is
                // overwritten here.
                map.put(name, detailList);
            }
        });


        // 设置过滤条件
        for (Map.Entry<String, List<RuleAccessDetailDto>> entry : map.entrySet()) {
            // The second pass rewrites every detail's condition JSON through buildFilter, using
            // the detail's base data type and the template id.
            List<RuleAccessDetailDto> ruleAccessDetailDtoList = entry.getValue();
            for (RuleAccessDetailDto ruleAccessDetailDto : ruleAccessDetailDtoList) {
                // The replacement depends on baseDataType, so it must run after the row loop has
                // settled that value for each detail.
                ruleAccessDetailDto.setConditionJson(buildFilter(ruleAccessDetailDto.getConditionJson(), ruleAccessDetailDto.getBaseDataType(), engineParamDto.getTemplateId()));
            }
        }
        // The keys are the full entry names, which handleBuildRuleFetchMainDto later filters by
        // the entryentity prefix.
        return map;
    }

    /**
     * Builds the fetch result in two passes over the nested per-organisation results: first it
     * collects project ids, and then it sums each entry's details into cards and cell summaries.
     */
    @Override
    protected RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto, List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult) {
        // 使用扩展参数中的原始所属期起
        Date originalSkssqq = (Date) engineParamDto.getExtendParams().get("originalSkssqq");

        // The period start comes from the originalSkssqq extend parameter, not from
        // engineParamDto.getSkssqq, and the same value is stamped on every detail below.
        RuleFetchMainDto ruleFetchMainDto =
                new RuleFetchMainDto(engineParamDto.getTaxOrgId(), originalSkssqq,
                        engineParamDto.getSkssqz(), engineParamDto.getTemplateId(),
                        engineParamDto.getDraftPurpose());
        //收集取数方案项目id
        Set<String> accessProjectIdList = new HashSet<>();
        // The first pass gathers the distinct project ids across all organisations, so the row and
        // column lookup is made once for the whole result rather than per cell.
        allOrgAccessResult.stream().forEach(orgMap -> {
            orgMap.entrySet().stream().forEach(orgEntry -> {
                orgEntry.getValue().stream().forEach(ruleRow -> {
                    ruleRow.entrySet().stream().forEach(accessDetailList -> {
                        accessDetailList.getValue().forEach(detailDto -> {
                            accessProjectIdList.add(detailDto.getAccessConfigObject().getString(accessConfig_ProjectId));
                        });
                    });
                });
            });
        });
        //行次列次对应的取数方案匹配map
        Map<String, String> rowColumnAccessProjectMap = getReportItemAccessProjectMap(engineParamDto, accessProjectIdList);

        //key 项目id+分录标识 value 对应的行次统计对象
        Map<String, RuleFetchCellSummaryDto> cellSummaryDtoMap = new HashMap<>();
        // The cellSummaryDtoMap is declared outside this loop, so summaries merge across
        // organisations as well as across configurations.
        allOrgAccessResult.stream().forEach(orgMap -> {
            orgMap.entrySet().stream().forEach(orgEntry -> {
                Long orgId = orgEntry.getKey();
                //获取单个当前纳税主体的取值结果List
                List<Map<String, List<RuleAccessDetailDto>>> singleOrgAllAccessResultList = orgEntry.getValue();
                //单个当前纳税主体单次取值结果汇总的行次取值结果
                List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>();
                ruleFetchMainDto.getRuleFetchCellSummaryList().addAll(ruleFetchCellSummaryList);
                //遍历单个纳税主体中单个取数方案匹配到的结果 即每一个map
                for (Map<String, List<RuleAccessDetailDto>> singleAccessConfigResultMap : singleOrgAllAccessResultList) {
                    //遍历单个纳税主体中单个取数方案匹配到的结果Map中行为前缀的分录 即每一行
                    singleAccessConfigResultMap.entrySet().stream().filter(entry -> entry.getKey().startsWith(entryentity)).forEach(entry -> {
                        // 获取行或列匹配到的结果dto
                        List<RuleAccessDetailDto> accessDetailDtoList = entry.getValue();
                        // 取数明细dto集合 （主要转换类型）
                        List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList<>(accessDetailDtoList.size());
                        // 单个行次的取数总金额
                        BigDecimal sumFetchAmount = BigDecimal.ZERO;
                        // 单个行次的取数原始总金额
                        BigDecimal sumOriginAmount = BigDecimal.ZERO;
                        // 取数方案对象
                        DynamicObject accessConfigObject = null;
                        // Each detail becomes one RuleFetchDetailDto, and its fetch and origin
                        // amounts are added into the running totals for this entry.
                        for (RuleAccessDetailDto accessDetailDto : accessDetailDtoList) {
                            // Only the first non-empty configuration object is kept. The card and
                            // summary take their rule and project fields from it, even if later
                            // details carry a different configuration.
                            if (ObjectUtils.isEmpty(accessConfigObject)) {
                                accessConfigObject = accessDetailDto.getAccessConfigObject();
                            }
                            //构建RuleFetchDetailDto
                            RuleFetchDetailDto fetchDetailDto =
                                    new RuleFetchDetailDto(accessDetailDto.getSkssqq(), accessDetailDto.getSkssqz(),
                                            accessDetailDto.getBizName(), accessDetailDto.getDataSource(),
                                            accessDetailDto.getAmountField(),accessDetailDto.getBaseDataType(),
                                            accessDetailDto.getFetchType(),
                                            accessDetailDto.getFetchDirection(), accessDetailDto.getFetchAmount(),
                                            accessDetailDto.getOriginAmount(), accessDetailDto.getAbsolute(),
                                            accessDetailDto.getFilterCondition(), entry.getKey());
                            // Overrides the detail's own period start so that every detail in the
                            // result shows the same originalSkssqq as the main object.
                            fetchDetailDto.setSkssqq(originalSkssqq);
                            fetchDetailDto.setConditionJson(accessDetailDto.getConditionJson());

                            ruleFetchDetailDtoList.add(fetchDetailDto);
                            //计算单个行次中所有取值结果的金额总和、原始总金额
                            sumFetchAmount = sumFetchAmount.add(accessDetailDto.getFetchAmount());
                            // Example: details with fetch amounts 10 and 5.5 give a sumFetchAmount
                            // of 15.5 for this entry.
                            sumOriginAmount = sumOriginAmount.add(accessDetailDto.getOriginAmount());
                        }
                        // 单个取数方案所有结果的汇总
                        String ruleId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("id") : "";
                        // An empty detail list leaves accessConfigObject null, so the rule id,
                        // names and project id fall back to empty strings and the summary key is
                        // just the entry name.
                        String ruleName = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("name") : "";
                        String projectName = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(accessConfig_ProjectName) : "";
                        String projectId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(accessConfig_ProjectId) : "";
                        // 取数方案结果卡片
                        RuleFetchCardDto cardDto = new RuleFetchCardDto(ruleName, ruleId, ruleName, orgId, sumFetchAmount);
                        // The card carries this entry's detail DTOs and its summed fetch amount
                        // for one organisation.
                        cardDto.getRuleFetchDetailList().addAll(ruleFetchDetailDtoList);
                        //同一项目同一分录已有汇总时合并
                        if (ObjectUtils.isNotEmpty(cellSummaryDtoMap.get(projectId + entry.getKey()))) {
                            //本行次已存在取数结果，执行数据merge
                            RuleFetchCellSummaryDto cellSummaryDto = cellSummaryDtoMap.get(projectId + entry.getKey());
                            //数据更新
                            cellSummaryDto.getRuleFetchCardList().add(cardDto);
                            // Merging adds both totals and appends the card. Example: organisation
                            // A sums 100 under rule r1, and organisation B sums 50 for the same
                            // project and entry under rule r2. The result is one summary with
                            // amount 150, two cards and rule id r1#r2.
                            cellSummaryDto.setAmount(cellSummaryDto.getAmount().add(sumFetchAmount));
                            cellSummaryDto.setOriginAmount(cellSummaryDto.getOriginAmount().add(sumOriginAmount));
                            // Rule ids are joined with '#' on every merge, so a repeated rule id
                            // appears once per merge.
                            cellSummaryDto.setRuleId(cellSummaryDto.getRuleId() + "#" + ruleId);
                            List<RuleFetchCellSummaryDto> cellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
                            // The summary is appended to the result list only if it is not already
                            // in it, which keeps one list entry per summary.
                            if (!cellSummaryList.contains(cellSummaryDto)) {
                                ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                            }
                        } else {
                            //行次不存在，新建数据
                            List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();
                            ruleFetchCardList.add(cardDto);
                            // A new summary stores the row and column value looked up for the
                            // project, the first totals and the entry name.
                            RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto(accessConfigEntityName, ruleId, projectId, rowColumnAccessProjectMap.get(projectId), sumFetchAmount, sumOriginAmount, entry.getKey());
                            cellSummaryDto.getRuleFetchCardList().addAll(ruleFetchCardList);
                            ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                            // The key is the project id concatenated with the entry name, with no
                            // separator, and later entries with the same key merge into this
                            // summary.
                            cellSummaryDtoMap.put(projectId + entry.getKey(), cellSummaryDto);
                        }
                    });
                }
            });
        });

        // The result holds one cell summary per distinct project id and entry name key, each with
        // one card per contributing entry result.
        return ruleFetchMainDto;
    }

    /**
     * Delegates unchanged to the parent implementation; businessHandler uses it to get the
     * configurations matched to each organisation.
     */
    @Override
    public Map<Long, List<DynamicObject>> getAllOrgMatchAccessConfigMap(RuleEngineParamDto engineParamDto) {
        return super.getAllOrgMatchAccessConfigMap(engineParamDto);
    }
}
