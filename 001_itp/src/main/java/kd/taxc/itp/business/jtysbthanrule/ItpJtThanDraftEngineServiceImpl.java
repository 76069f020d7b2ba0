/*
 * Runs the rule engine that turns access-config rules into fetch details and summaries, for a tax
 * org and for the other orgs in the summary groups it belongs to. handleSummaryTaxOrgList widens
 * the org list. handleBuildRuleAccessDetailDto reads every entry table of an access config into
 * RuleAccessDetailDto lists and rewrites their condition JSON through buildFilter.
 * handleBuildRuleFetchMainDto then folds those per-org results into cards and cell summaries on
 * one RuleFetchMainDto. saveOrDelDraftData is empty, so nothing is saved or deleted here.
 */
package kd.taxc.itp.business.jtysbthanrule;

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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleEngineService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.fetchdata.ItpJtThanFetchDataBussiness;
import kd.taxc.itp.business.taxorg.ItpTaxcOrgGroupCommonBusiness;
import kd.taxc.itp.common.constant.DraftConstant;

import org.apache.commons.lang3.ObjectUtils;

public class ItpJtThanDraftEngineServiceImpl extends AbstractRuleEngineService {
    private static Log logger = LogFactory.getLog(ItpJtThanDraftEngineServiceImpl.class);

	/**
	 * Holder idiom: the nested class is loaded on the first getRuleFetchBusiness call, and the
	 * JVM's class-initialization lock makes one shared instance.
	 */
	private static class RuleAccessConfigServiceInner {
		private static final RuleAccessConfigService ruleFetchBusiness = new ItpJtThanAccessConfigServiceImpl();
	}

	public static RuleAccessConfigService getRuleFetchBusiness() {
		return RuleAccessConfigServiceInner.ruleFetchBusiness;
	}

	public ItpJtThanDraftEngineServiceImpl() {
		// This entity name is also used for the metadata lookups in handleBuildRuleAccessDetailDto
		// and is stored on each new cell summary.
		this.accessConfigEntityName = "itp_jtthan_accessconfig";
	}

	@Override
	protected RuleAccessConfigService registerRuleAccessConfigService() {
		return getRuleFetchBusiness();
	}
	/**
	 * 汇总当前组织及其所在汇总分组（所属期内有效）下的组织，为每个组织生成引擎参数
	 * @param ruleEngineParamDto
	 * @return
	 */
	protected List<RuleEngineParamDto> handleSummaryTaxOrgList(RuleEngineParamDto ruleEngineParamDto) {
		// The incoming parameter is always the first element, so the list is never empty even when
		// no group matches.
		List<RuleEngineParamDto> allSummaryTaxOrglist = new ArrayList<>();
		allSummaryTaxOrglist.add(ruleEngineParamDto);
		QFilter orgFilter = new QFilter("orgrow.orgid", "=", ruleEngineParamDto.getTaxOrgId());
		QFilter orgRelationTypeFilter = new QFilter("orgrow.declaration", "=", "2");
		QFilter taxTypeFilter = new QFilter("taxtype", "=", "qysds");
		Date skssqq = ruleEngineParamDto.getSkssqq();
		Date skssqz = ruleEngineParamDto.getSkssqz();
		QFilter bizOrgStatusFilter = new QFilter("status", "=", "2");
		// The group query gets the current org and the fixed codes "2", "qysds" and "2" as passed;
		// its result is filtered by period below.
		DynamicObjectCollection collection = ItpTaxcOrgGroupCommonBusiness.queryOrgGroupByDeclaration(ruleEngineParamDto.getTaxOrgId(), "2", "qysds", "2");
		// A group is kept only if DateUtils.getIntersectionDate finds an overlap between its
		// effectdate..invaliddate span and the period skssqq..skssqz; a null result drops it.
		// distinct removes repeated group ids.
		List<Long> idList = collection.stream().filter(o -> null != DateUtils.getIntersectionDate(o.getDate("effectdate"), o.getDate("invaliddate"), skssqq, skssqz)).map(s -> s.getLong("id")).distinct().collect(Collectors.toList());
		// With no matching group, only the original parameter is returned.
		if(ObjectUtils.isNotEmpty(idList)){
			QFilter idFilter = new QFilter("id", "in", idList);
			// Loads the group rows with declaration "3"; their orgrow.orgid values are the member
			// orgs to add.
			List<DynamicObject> dynamicObjects = ItpTaxcOrgGroupCommonBusiness.queryOrgGroupByIdsAndDeclaration(idList, "3");
			List<Long> orgids = dynamicObjects.stream().map(o -> o.getLong("orgrow.orgid")).collect(Collectors.toList());
			orgids.stream().forEach(row ->{
				// Each member gets a copy of the original dates, template, filters, extend params
				// and purpose, with only the org id changed. Org ids are not de-duplicated, so an
				// org found in two groups is added twice.
				allSummaryTaxOrglist.add(new RuleEngineParamDto(row, ruleEngineParamDto.getSkssqq(), ruleEngineParamDto.getSkssqz(),
						ruleEngineParamDto.getTemplateId(),ruleEngineParamDto.getAccessWhereFilter(), ruleEngineParamDto.getSharingPlanWhereFilter(),ruleEngineParamDto.getExtendParams(),ruleEngineParamDto.getDraftPurpose()));
			});
		}
		return allSummaryTaxOrglist;
	}
	protected RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto, List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult) {
		// The main DTO's start date is the "originalSkssqq" extend param, not the engine's skssqq;
		// its end date is the engine's skssqz. If the key is absent, the start date is null.
		Date originalSkssqq =(Date) engineParamDto.getExtendParams().get("originalSkssqq");
		RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(), originalSkssqq, engineParamDto.getSkssqz(), engineParamDto.getTemplateId(),engineParamDto.getDraftPurpose());

		Set<String> accessProjectIdList = new HashSet<>();

		// First pass: collect every project id across all orgs and configs, so the report-item
		// lookup runs once for the whole batch.
		allOrgAccessResult.stream().forEach(orgMap -> orgMap.entrySet().stream().forEach(orgEntry -> orgEntry.getValue().stream().forEach(ruleRow -> ruleRow.entrySet().stream().forEach(accessDetailList ->
				accessDetailList.getValue().forEach(detailDto -> accessProjectIdList.add(detailDto.getAccessConfigObject().getString(accessConfig_ProjectId)))))));

		Map<String, String> rowColumnAccessProjectMap = this.getReportItemAccessProjectMap(engineParamDto, accessProjectIdList);

		// Keyed by projectId + entry key with no separator, so the same project and entry from
		// different orgs merges into one cell summary.
		Map<String, RuleFetchCellSummaryDto> cellSummaryDtoMap = new HashMap<>();

        allOrgAccessResult.stream().forEach(orgMap -> orgMap.entrySet().stream().forEach(orgEntry -> {
            Long orgId = orgEntry.getKey();
            List<Map<String, List<RuleAccessDetailDto>>> singleOrgAllAccessResultList = orgEntry.getValue();
            for (Map<String, List<RuleAccessDetailDto>> singleAccessConfigResultMap : singleOrgAllAccessResultList) {
				/**
				 * 遍历执行公式生成的出预生成数据的样本
				 */
                singleAccessConfigResultMap.entrySet().stream().filter(entry -> entry.getKey().startsWith(entryentity)).forEach(entry -> {
                    // Only keys that start with entryentity are processed here; each one holds the
                    // detail rows of one entry table.
                    List<RuleAccessDetailDto> accessDetailDtoList = entry.getValue();
                    List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList<>(accessDetailDtoList.size());
                    BigDecimal sumFetchAmount = BigDecimal.ZERO;
                    BigDecimal sumOriginAmount = BigDecimal.ZERO;
                    // Every detail in one list was built from the same access config, so the first
                    // non-empty one supplies the rule id, name and project.
                    DynamicObject accessConfigObject = null;
                    for (RuleAccessDetailDto accessDetailDto : accessDetailDtoList) {
                        if (ObjectUtils.isEmpty(accessConfigObject)) {
                            accessConfigObject = accessDetailDto.getAccessConfigObject();
                        }
                        RuleFetchDetailDto fetchDetailDto = new RuleFetchDetailDto(accessDetailDto.getSkssqq(), accessDetailDto.getSkssqz(),
                                accessDetailDto.getBizName(), accessDetailDto.getDataSource(), accessDetailDto.getAmountField(), accessDetailDto.getBaseDataType(),
                                accessDetailDto.getFetchType(), accessDetailDto.getFetchDirection(), accessDetailDto.getFetchAmount(), accessDetailDto.getOriginAmount(), accessDetailDto.getAbsolute(), accessDetailDto.getFilterCondition());
						//草稿列表取数据明细弹窗中，取数所属期 默认值=草稿所属起期 一个草稿一个规则下的取数明细所属期是一样的，这里所属期应该是表单上选择的所属期
						fetchDetailDto.setSkssqq(originalSkssqq);

                        // Setting the start date here makes every detail of this rule show the
                        // date chosen on the form rather than the engine date.
                        fetchDetailDto.setConditionJson(accessDetailDto.getConditionJson());

                        ruleFetchDetailDtoList.add(fetchDetailDto);
                        // Running totals become the card amount and the cell's fetch and origin
                        // amounts. Example: details of 30 and 20 give sumFetchAmount 50.
                        sumFetchAmount = sumFetchAmount.add(accessDetailDto.getFetchAmount());
                        sumOriginAmount = sumOriginAmount.add(accessDetailDto.getOriginAmount());
                    }
                    // An empty detail list leaves accessConfigObject null, so the ids and names
                    // become "" and the cell key is just the entry key.
                    String ruleId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("id") : "";
                    String ruleName = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("name") : "";
                    String projectName = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(accessConfig_ProjectName) : "";
                    String projectId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(accessConfig_ProjectId) : "";
                    // ruleName is passed in both the first and third positions.
                    RuleFetchCardDto cardDto = new RuleFetchCardDto(ruleName, ruleId, ruleName, orgId, sumFetchAmount);
                    cardDto.getRuleFetchDetailList().addAll(ruleFetchDetailDtoList);
					// Merge case. Example: org A gives 100 and org B gives 50 for the same project
					// and entry with rule r1. The cell amount becomes 150 and its ruleId becomes
					// "r1#r1", because rule ids are appended with '#' without de-duplication.
					if (ObjectUtils.isNotEmpty(cellSummaryDtoMap.get(projectId + entry.getKey()))) {
                        RuleFetchCellSummaryDto cellSummaryDto = cellSummaryDtoMap.get(projectId + entry.getKey());
                        cellSummaryDto.getRuleFetchCardList().add(cardDto);
                        cellSummaryDto.setAmount(cellSummaryDto.getAmount().add(sumFetchAmount));
                        cellSummaryDto.setOriginAmount(cellSummaryDto.getOriginAmount().add(sumOriginAmount));
						cellSummaryDto.setRuleId(cellSummaryDto.getRuleId() + '#' + ruleId);
                        List<RuleFetchCellSummaryDto> cellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
                        // The contains check keeps a merged cell from being listed twice in the
                        // main DTO.
                        if (!cellSummaryList.contains(cellSummaryDto)) {
                            ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                        }
                    } else {
                        List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();
                        ruleFetchCardList.add(cardDto);
                        // The row/column text is looked up with an underscore key
                        // (projectId_entryKey), unlike the unseparated key used for
                        // cellSummaryDtoMap.
                        RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto(accessConfigEntityName, ruleId, projectId, rowColumnAccessProjectMap.get(projectId + "_" + entry.getKey()), sumFetchAmount, sumOriginAmount,entry.getKey());
                        cellSummaryDto.getRuleFetchCardList().addAll(ruleFetchCardList);
                        ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                        cellSummaryDtoMap.put(projectId + entry.getKey(), cellSummaryDto);
                    }
                });
            }
        }));
		return ruleFetchMainDto;
	}

	/**
	 * 为每个访问配置project匹配填报项
	 * @param engineParamDto
	 * @param accessProjectIdList
	 * @return
	 */
	@Override
	protected Map<String, String> getReportItemAccessProjectMap(RuleEngineParamDto engineParamDto, Set<String> accessProjectIdList) {
		// Delegates to ItpJtThanFetchDataBussiness, which maps project-id keys to report items for
		// this engine parameter.
		return ItpJtThanFetchDataBussiness.getReportItemAccessProjectMap(engineParamDto, accessProjectIdList);
	}
	/**
	 * 不保存也不删除草稿数据，不需要操作
	 * @param fetchSummaryDtoList
	 */
	protected void saveOrDelDraftData(RuleFetchMainDto fetchSummaryDtoList) {

	}

	@Override
	protected Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId, RuleEngineParamDto engineParamDto, DynamicObject accessConfig) {
		// The result is keyed by entry-table property name, with one detail list per entry table.
		Map<String, List<RuleAccessDetailDto>> map = new HashMap<>(1);
		Date skssqq = engineParamDto.getSkssqq();
		Date skssqz = engineParamDto.getSkssqz();
		// Only EntryProp properties are read; each entry table of the config yields one list.
		DataEntityPropertyCollection properties = accessConfig.getDataEntityType().getProperties();
		properties.stream().forEach(property -> {
			//分录
			if (property instanceof EntryProp) {
				String name = property.getName();
				// The suffix is the part of the entry name after the entryentity prefix. It is
				// appended to each inherited column-name prefix to address that table's own
				// columns.
				String suffix = name.substring(entryentity.length());
				DynamicObjectCollection collection = accessConfig.getDynamicObjectCollection(name);
				List<RuleAccessDetailDto> detailList = new ArrayList<>(8);
				// The entity type may lack a vatrate column for this suffix; in that case vatRate
				// stays null for every row.
				IDataEntityProperty vatRateProperty = MetadataServiceHelper.getDataEntityType(accessConfigEntityName).findProperty(vatrate + suffix);
				IDataEntityProperty baseDataTypeProperty = MetadataServiceHelper.getDataEntityType(accessConfigEntityName).findProperty("basedatatype" + suffix);
				// Whether the entity type has a basedatatype column for this suffix decides how
				// the amount field is resolved below.
				Boolean isContainBasedatatype = false;
				if(null  != baseDataTypeProperty){
					isContainBasedatatype = true;
				}
				for (DynamicObject row : collection) {
					String bizName = row.getString(bizname + suffix);
					String amountFieldEntity = "";
					String amountFieldNum = "";
					String baseDataType = "tctb_datasource_entry";
					if(isContainBasedatatype){
						// For "tctb_datasource_entry" rows, the referenced amount record is loaded
						// from cache and its fieldsubname and fieldname give the entity and field.
						if(StringUtil.equalsIgnoreCase(row.getString("basedatatype" + suffix),"tctb_datasource_entry")){
							DynamicObject amountObject = BusinessDataServiceHelper.loadSingleFromCache(row.getDynamicObject(amountfield + suffix).get("id"), "tctb_datasource_entry", "fieldsubname,fieldname");
							amountFieldEntity = amountObject.getString("fieldsubname");
							amountFieldNum = amountObject.getString("fieldname");
						}else {
							// For any other base-data type, the type itself is the entity, the
							// referenced record's id is the field number, and baseDataType takes
							// that type.
							amountFieldEntity = row.getString("basedatatype" + suffix);
							amountFieldNum = row.getDynamicObject(amountfield + suffix).getString("id");
							baseDataType = row.getString("basedatatype" + suffix);
						}
					}else {
						// Without a basedatatype column, fieldsubname and fieldname come straight
						// from the referenced amount object, and baseDataType keeps its default.
						amountFieldEntity = row.getDynamicObject(amountfield + suffix).getString("fieldsubname");
						amountFieldNum = row.getDynamicObject(amountfield + suffix).getString("fieldname");
					}
					Long amountFieldId = row.getDynamicObject(amountfield + suffix).getLong("id");
					String dataDirection = row.getString(datadirection + suffix);
					String absoluteB = row.getString(absolute + suffix);
					String filterCondition = row.getString(filtercondition + suffix);
					String dataType = row.getString(datatype + suffix);
					Long dataSourceId = row.getDynamicObject(ftable + suffix).getLong("id");
					String advancedConf = row.getString(advancedconf + suffix);
					String conditionJsonS = row.getString(conditionjson + suffix);
					String advancedConfJson = row.getString(advancedconfjson + suffix);
					BigDecimal vatRate = null != vatRateProperty ? row.getBigDecimal(vatrate + suffix) : null;
					RuleAccessDetailDto detailDto = new RuleAccessDetailDto(accessConfig, orgId, skssqq, skssqz, bizName, dataSourceId, amountFieldId, dataDirection, absoluteB, filterCondition, dataType, advancedConf, conditionJsonS, advancedConfJson,amountFieldEntity,amountFieldNum,vatRate,baseDataType);
					detailList.add(detailDto);
				}
				// An entry table with no rows still gets an empty list under its name.
				map.put(name, detailList);
			}
		});
		// Second pass: rewrite each detail's condition JSON once all details exist, using the
		// template id to pick the extra filter rows.
		for (Map.Entry<String, List<RuleAccessDetailDto>> entry : map.entrySet()) {
			List<RuleAccessDetailDto> list = entry.getValue();
			for (RuleAccessDetailDto dto : list) {
				String baseDataType = dto.getBaseDataType();
				dto.setConditionJson(buildFilter(dto.getConditionJson(), dto.getBaseDataType(), engineParamDto.getTemplateId()));
			}
		}
		return map;
	}

	/**
	 * Returns the JSON unchanged when it is empty or when baseDataType is not "tpo_col_member";
	 * only that type is deserialized, extended and serialized again.
	 */
	public String buildFilter(String conditionjson, String baseDataType, Long templateId) {
		if (StringUtil.isEmpty(conditionjson)) return conditionjson;
		Map<String, Object> filterConditionMap = (Map<String, Object>) SerializationUtils.fromJsonString(conditionjson, Map.class);
		//conditionjson需要构造filtercondition---根据Map自动组装---这里动态侦测的存储过滤条件的属性对象有多个，所以要MAP和对象分别处理
		List<IDataEntityType> dts = new ArrayList<>();
		dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
		dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
		// The serializer is given the FilterCondition and SimpleFilterRow types so that the nested
		// filter rows in the map deserialize into typed rows.
		DcJsonSerializer ser = new DcJsonSerializer(dts);
		FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
		if (StringUtil.equalsIgnoreCase(baseDataType, "tpo_col_member")) {
			Long jtysbbdTemplateId = DraftConstant.jtysbbd_jt_id;
			String templateNumber = "PRO-DECLARE-THAN-JT";
			String accountsettype = "jtzt";
			String templatetype="jtysbbd_jt";
			// The jt template values are the default. Only when templateId equals
			// DraftConstant.sdsjt_bd_id are the bd values used; a null templateId keeps the jt
			// ones.
			if (DraftConstant.sdsjt_bd_id.equals(templateId)) {
				jtysbbdTemplateId = DraftConstant.jtysbbd_bd_id;
				accountsettype = "bdzt";
				templatetype="jtysbbd_bd";
				templateNumber = "PRO-DECLARE-THAN-BD";
			}
			//模板-等于-模板编码 这里使用模板编码，写入Number
			List<SimpleFilterRow> filterList = new ArrayList<>();
			FilterValue templateIdFilterValue = new FilterValue();
			// The filter value carries the template id as its id and the template number as its
			// value, since the row compares on templateid.number.
			templateIdFilterValue.setId(jtysbbdTemplateId.toString());
			templateIdFilterValue.setValue(templateNumber);
			filterList.add(new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), "templateid.number", "", String.valueOf(LogicOperate.AND.getValue()), Collections.singletonList(templateIdFilterValue)));

			//模板类型-等于-templatetype 这里使用表单类型编码，写入Number
			FilterValue templateTypeFilterValue = new FilterValue();
			templateTypeFilterValue.setValue(templatetype);
			templateTypeFilterValue.setId(templatetype);
			filterList.add(new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), "templatetype.number", "", String.valueOf(LogicOperate.AND.getValue()), Collections.singletonList(templateTypeFilterValue)));
			// Both rows are EQUAL comparisons joined with AND and appended after the existing
			// rows.
			filterCondition.getFilterRow().addAll(filterList);
			Map<String, Object> lastConditionMap = ser.serializeToMap(filterCondition, null);
			conditionjson = SerializationUtils.toJsonString(lastConditionMap);
		}
		return conditionjson;
	}
	@Override
	public Map<Long, List<DynamicObject>> getAllOrgMatchAccessConfigMap(RuleEngineParamDto engineParamDto) {
		// Overrides only to delegate; the parent's org-to-config matching is used unchanged.
		return super.getAllOrgMatchAccessConfigMap(engineParamDto);
	}
}
