// Stand-in for the tax base library kd.taxc.bdtaxr: the rule engine. For each org of the request it takes the matching
// access configs, turns their entry rows into fetch details and fetches each one as a plain sum of the configured amount
// field over the configured data source's rows for the org and period (the source entity's "org", "skssqq" >= start,
// "skssqz" <= end, and the row's filter condition); an entry without details gives no result; the subclass builds the result.
package kd.taxc.bdtaxr.business.rule.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;

public abstract class AbstractRuleEngineService implements RuleEngineService {
    private static final Log LOG = LogFactory.getLog(AbstractRuleEngineService.class);
    protected static final String DATASOURCE_ENTRY = "tctb_datasource_entry";
    protected static final String accessConfig_ProjectId = "accessproject.id";
    protected static final String accessConfig_ProjectName = "accessproject.name";
    protected static final String entryentity = "entryentity";
    protected static final String bizname = "bizname";
    protected static final String amountfield = "amountfield";
    protected static final String datadirection = "datadirection";
    protected static final String absolute = "absolute";
    protected static final String filtercondition = "filtercondition";
    protected static final String datatype = "datatype";
    protected static final String ftable = "table";
    protected static final String advancedconf = "advancedconf";
    protected static final String conditionjson = "conditionjson";
    protected static final String advancedconfjson = "advancedconfjson";
    protected static final String vatrate = "vatrate";

    protected String accessConfigEntityName;

    protected abstract RuleAccessConfigService registerRuleAccessConfigService();

    protected abstract RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto,
            List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult);

    @Override
    public RuleFetchMainDto businessHandler(RuleEngineParamDto engineParamDto) {
        RuleFetchMainDto main = handleBuildRuleFetchMainDto(engineParamDto,
                getAllOrgAccessAmount(engineParamDto, getAllOrgMatchAccessConfigMap(engineParamDto)));
        saveOrDelDraftData(main);
        return main;
    }

    /** The orgs whose amounts are summed for the request; by default just the request's org. */
    protected List<RuleEngineParamDto> handleSummaryTaxOrgList(RuleEngineParamDto engineParamDto) {
        List<RuleEngineParamDto> list = new ArrayList<>(1);
        list.add(engineParamDto);
        return list;
    }

    protected Map<Long, List<DynamicObject>> getAllOrgMatchAccessConfigMap(RuleEngineParamDto engineParamDto) {
        RuleAccessConfigService service = registerRuleAccessConfigService();
        Map<Long, List<DynamicObject>> map = new LinkedHashMap<>();
        for (RuleEngineParamDto orgParam : handleSummaryTaxOrgList(engineParamDto)) {
            map.put(orgParam.getTaxOrgId(), service.queryMatchAccessConfig(orgParam.getTaxOrgId(),
                    orgParam.getAccessWhereFilter(), orgParam.getSharingPlanWhereFilter()));
        }
        return map;
    }

    protected List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> getAllOrgAccessAmount(
            RuleEngineParamDto engineParamDto, Map<Long, List<DynamicObject>> orgMatchAccessConfigMap) {
        List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> result = new ArrayList<>();
        for (Map.Entry<Long, List<DynamicObject>> orgEntry : orgMatchAccessConfigMap.entrySet()) {
            List<Map<String, List<RuleAccessDetailDto>>> orgResult = new ArrayList<>();
            if (orgEntry.getValue() != null) {
                for (DynamicObject accessConfig : orgEntry.getValue()) {
                    Map<String, List<RuleAccessDetailDto>> details = handleBuildRuleAccessDetailDto(orgEntry.getKey(), engineParamDto, accessConfig);
                    // an entry without fetch details has nothing fetched: no result
                    details.values().removeIf(List::isEmpty);
                    for (List<RuleAccessDetailDto> list : details.values()) {
                        for (RuleAccessDetailDto detail : list) {
                            fetch(orgEntry.getKey(), engineParamDto, detail);
                        }
                    }
                    orgResult.add(details);
                }
            }
            Map<Long, List<Map<String, List<RuleAccessDetailDto>>>> orgMap = new HashMap<>(1);
            orgMap.put(orgEntry.getKey(), orgResult);
            result.add(orgMap);
        }
        return result;
    }

    /** One fetch detail per row of every entry (entryentity, entryentity1, ...) of the access config. */
    protected Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId, RuleEngineParamDto engineParamDto, DynamicObject accessConfig) {
        Map<String, List<RuleAccessDetailDto>> map = new HashMap<>();
        for (IDataEntityProperty property : accessConfig.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!(property instanceof EntryProp) || !name.startsWith(entryentity)) {
                continue;
            }
            String suffix = name.substring(entryentity.length());
            boolean hasVatRate = hasProperty(vatrate + suffix);
            List<RuleAccessDetailDto> details = new ArrayList<>();
            DynamicObjectCollection rows = accessConfig.getDynamicObjectCollection(name);
            for (DynamicObject row : rows) {
                Long amountId = idOf(row.get(amountfield + suffix));
                Long tableId = idOf(row.get(ftable + suffix));
                if (amountId == null || tableId == null) {
                    continue;
                }
                String baseDataType = hasProperty("basedatatype" + suffix) ? row.getString("basedatatype" + suffix) : null;
                if (baseDataType == null || baseDataType.isEmpty()) {
                    baseDataType = DATASOURCE_ENTRY;
                }
                String[] field = DATASOURCE_ENTRY.equals(baseDataType) ? amountField(amountId)
                        : new String[]{baseDataType, String.valueOf(amountId)};
                details.add(new RuleAccessDetailDto(accessConfig, orgId, engineParamDto.getSkssqq(), engineParamDto.getSkssqz(),
                        row.getString(bizname + suffix), tableId, amountId,
                        row.getString(datadirection + suffix), row.getString(absolute + suffix), row.getString(filtercondition + suffix),
                        row.getString(datatype + suffix), row.getString(advancedconf + suffix), row.getString(conditionjson + suffix),
                        row.getString(advancedconfjson + suffix), field[0], field[1],
                        hasVatRate ? row.getBigDecimal(vatrate + suffix) : null, baseDataType));
            }
            map.put(name, details);
        }
        return map;
    }

    private boolean hasProperty(String name) {
        return MetadataServiceHelper.getDataEntityType(accessConfigEntityName).findProperty(name) != null;
    }

    /** The query window of a detail's data-source rows: by default the request period. */
    protected Date[] timeConversionBeforeCustomSourceQuery(RuleEngineParamDto engineParamDto, RuleAccessDetailDto detailRowDto) {
        return new Date[]{engineParamDto.getSkssqq(), engineParamDto.getSkssqz()};
    }

    /** Maps access project id to the report item (cell) it fills, from the template's rule-fetch formulas. */
    protected Map<String, String> getReportItemAccessProjectMap(RuleEngineParamDto engineParamDto, Set<String> accessProjectIdList) {
        Map<String, String> map = new HashMap<>();
        if (accessProjectIdList == null || accessProjectIdList.isEmpty()) {
            return map;
        }
        Map<Long, String> formulaItem = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem,formula",
                new QFilter[]{new QFilter("template", "=", engineParamDto.getTemplateId())})) {
            formulaItem.put(row.getLong("formula"), row.getString("reportitem"));
        }
        if (formulaItem.isEmpty()) {
            return map;
        }
        for (DynamicObject row : QueryServiceHelper.query("tpo_rule_fetch", "id,name",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(formulaItem.keySet())), new QFilter("name", "in", new ArrayList<>(accessProjectIdList))})) {
            map.put(row.getString("name"), formulaItem.get(row.getLong("id")));
        }
        return map;
    }

    /** Stores the fetched draft data; nothing to keep by default. */
    protected void saveOrDelDraftData(RuleFetchMainDto ruleFetchMainDto) {
    }

    /** Sums the detail's amount field over the data source rows of the org in the query window and the row condition. */
    private void fetch(Long orgId, RuleEngineParamDto engineParamDto, RuleAccessDetailDto detail) {
        BigDecimal sum = BigDecimal.ZERO;
        String[] field = {detail.getAmountFieldEntity(), detail.getAmountFieldNum()};
        if (DATASOURCE_ENTRY.equals(detail.getBaseDataType())) {
            if (field[0] != null && field[1] != null) {
                Date[] window = timeConversionBeforeCustomSourceQuery(engineParamDto, detail);
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("org", "=", orgId));
                if (window[0] != null) {
                    filters.add(new QFilter("skssqq", ">=", window[0]));
                }
                if (window[1] != null) {
                    filters.add(new QFilter("skssqz", "<=", window[1]));
                }
                boolean ok = true;
                if (detail.getConditionJson() != null && !detail.getConditionJson().trim().isEmpty()) {
                    try {
                        QFilter condition = FilterBuilderUtils.buildFilter(detail.getConditionJson(), field[0]);
                        if (condition != null) {
                            filters.add(condition);
                        }
                    } catch (RuntimeException e) {
                        LOG.info("rule condition not applicable, nothing fetched: " + e.getMessage());
                        ok = false;
                    }
                }
                if (ok) {
                    for (DynamicObject row : QueryServiceHelper.query(field[0], field[1], filters.toArray(new QFilter[0]))) {
                        BigDecimal v = row.getBigDecimal(field[1]);
                        sum = v == null ? sum : sum.add(v);
                    }
                }
            }
        }
        detail.setOriginAmount(sum);
        String abs = detail.getAbsolute();
        detail.setFetchAmount("true".equalsIgnoreCase(abs) || "1".equals(abs) ? sum.abs() : sum);
    }

    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value != null && value.toString().trim().matches("-?\\d{1,18}") ? Long.valueOf(value.toString().trim()) : null;
    }

    /** [entity, field] of a data-source amount field (tctb_datasource_entry: fieldsubname, fieldname). */
    private static String[] amountField(Long amountFieldId) {
        DynamicObject entry = amountFieldId == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(amountFieldId, DATASOURCE_ENTRY, "fieldsubname,fieldname");
        return entry == null ? new String[2] : new String[]{entry.getString("fieldsubname"), entry.getString("fieldname")};
    }
}
