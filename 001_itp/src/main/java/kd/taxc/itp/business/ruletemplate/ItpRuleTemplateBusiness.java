/*
 * Static helpers that a rule-template form plugin calls from its model, operation, F7 and
 * close-callback events to maintain the rows of one entry grid. Every field and operation key
 * comes from an ItpRuleTemplateDto, so the same logic serves forms whose fields have different
 * names. A data-source change resets the row's dependent fields, and an amount-field change sets
 * the absolute flag and seeds the advanced configuration. Matching do-nothing operations open the
 * filter-condition page or the advanced-configuration page as modals, and closedCallBack writes
 * their returned values into the current entry row. setRuleConfig narrows the F7 lists for the
 * data-source and amount fields.
 */
package kd.taxc.itp.business.ruletemplate;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.ruletemplate.RuleTemplateBusiness;
import kd.taxc.bdtaxr.common.constant.EntityV3Constant;
import kd.taxc.bdtaxr.common.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.enums.ruletemplate.RuleCodeEnum;
import kd.taxc.bdtaxr.common.enums.ruletemplate.RuleTypeEnum;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.itp.common.dto.ItpRuleTemplateDto;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Holds no state; every method is static and works only on the model, view and DTO passed in.
 */
public class ItpRuleTemplateBusiness {

	/**
	 * Only the first entry of the change set is read, so in a batch change only that row is
	 * processed; properties other than the table and amount fields are ignored.
	 */
	public static void propertyChanged(PropertyChangedArgs e,ItpRuleTemplateDto itpRuleTemplateDto,IFormView view) {
		IDataModel dataModel = view.getModel();
		String propertyName = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];  
		// A new data source invalidates everything derived from the old one on this row: absolute
		// flag, filter text, condition JSON, amount field and, where present, advanced config.
		if (itpRuleTemplateDto.getTable().equals(propertyName)){ 
			int rowIndex = changeData.getRowIndex();
			dataModel.setValue(itpRuleTemplateDto.getAbsolute(), null, rowIndex);
			dataModel.setValue(itpRuleTemplateDto.getFiltercondition(), null, rowIndex);
			dataModel.setValue(itpRuleTemplateDto.getConditionjson(), null, rowIndex);
			// Absolute is cleared and then set, so the row ends with an explicit false rather than
			// an empty value.
			dataModel.setValue(itpRuleTemplateDto.getAbsolute(), Boolean.FALSE, rowIndex);
			dataModel.setValue(itpRuleTemplateDto.getAmountfield(), null, rowIndex);
			IDataEntityProperty property = dataModel.getProperty(itpRuleTemplateDto.getAdvancedconf());
			// Some forms using this helper have no advanced-config field, so it is only cleared
			// when the model defines it.
			if (property !=null ){
				dataModel.setValue(itpRuleTemplateDto.getAdvancedconf(), null, rowIndex);
			}
			DynamicObject newValue = (DynamicObject)changeData.getNewValue();
			if (newValue!=null){
				String entityname = newValue.getString("entityname");
				// Entity names that are keys of ENTITY_V3 get the column-member base-data type and
				// every other source gets the data-source entry type; clearing the data source
				// leaves the type as it was.
				if (EntityV3Constant.ENTITY_V3.containsKey(entityname)){ 
					dataModel.setValue(itpRuleTemplateDto.getBasedatatype(), "tpo_col_member", rowIndex);
				}else{
					dataModel.setValue(itpRuleTemplateDto.getBasedatatype(), "tctb_datasource_entry", rowIndex);
				}
			}
		}else if (itpRuleTemplateDto.getAmountfield().equals(propertyName)){
			DynamicObject changeField = (DynamicObject)e.getChangeSet()[0].getNewValue();
			// Unlike the table branch, the row comes from the entry's current row, not from the
			// change set.
			int rowIndex = dataModel.getEntryCurrentRowIndex(itpRuleTemplateDto.getEntryentity());
			// Clearing the amount field leaves the absolute flag and advanced config untouched.
			if (changeField ==null){
				return;
			}
			DynamicObject tableValue = (DynamicObject)dataModel.getValue(itpRuleTemplateDto.getTable(),rowIndex);
			if (tableValue!=null){
				String entityname = tableValue.getString("entityname");
				// For V3 sources the absolute flag is always false, whatever column was picked.
				if (EntityV3Constant.ENTITY_V3.containsKey(entityname)){  
					dataModel.setValue(itpRuleTemplateDto.getAbsolute(), Boolean.FALSE, rowIndex);
				}else{
					String value = changeField.getString("fieldname");
					// 查询数据源对应的表与字段
					DynamicObject obj = queryDatasourceEntry(tableValue,value);
					if (obj!=null){
						String table = obj.getString("fieldsubname");
						// 这两个表的期初、期末金额字段
						BiPredicate<String, String> tdmBalance = predicate("tdm_balance_new",Lists.newArrayList("closinglocalcurrency","openinglocalcurrency")); 
						BiPredicate<String, String> glBalance = predicate("gl_balance",Lists.newArrayList("beginlocal","endlocal")); 
						// Example: field "closinglocalcurrency" whose entry table is
						// "tdm_balance_new" sets absolute to true; "debitlocalcurrency" on that
						// table, or "beginlocal" on any table other than "gl_balance", sets it to
						// false.
						if (tdmBalance.test(table,value)|| glBalance.test(table,value)){
							dataModel.setValue(itpRuleTemplateDto.getAbsolute(), Boolean.TRUE, rowIndex);
						}else{
							dataModel.setValue(itpRuleTemplateDto.getAbsolute(), Boolean.FALSE, rowIndex);
						}
					}
				}
				DynamicObject amountfield = (DynamicObject)dataModel.getValue(itpRuleTemplateDto.getAmountfield(),rowIndex);
				// The id is used to find the matching row in the data source's own entry
				// collection for non-V3 sources.
				long entryId = amountfield.getLong("id");
				
				// 查询高级配置的默认值
				String defaultValue = null;
				// v3
				if (EntityV3Constant.ENTITY_V3.containsKey(tableValue.getString("entityname"))) {
					// 选择列
					Optional<DynamicObject> first = tableValue.getDynamicObjectCollection("entryentity").stream()
							.filter(o -> "column".equals(o.getString("fieldname"))).findFirst();
					if (first.isPresent()) {
						amountfield = first.get();
					}
					// 获取高级配置默认值
					defaultValue = getDefaultAdvanceFromFormParams(tableValue.getLong("id"), null, view);
				} else {
					// 按取数字段id匹配数据源分录
					Optional<DynamicObject> first = tableValue.getDynamicObjectCollection("entryentity").stream()
							.filter(o -> entryId == o.getLong("id")).findFirst();
					if (first.isPresent()) {
						// If no entry row has the same id, the amount-field object read from the
						// model is passed on instead.
						amountfield = first.get();
					}
				}
				// 设置高级配置默认值
				if (amountfield != null) { // 有可能找不到对应的字段了[元数据配置异常]
					RuleTemplateBusiness.setAdvanceConfDefaultValue(dataModel, rowIndex, tableValue, amountfield,
							itpRuleTemplateDto.getAdvancedconf(),
							itpRuleTemplateDto.getAdvancedconfjson(),
							defaultValue);
				}
			}
		}
	}
	
	public static void beforeDoOperation(BeforeDoOperationEventArgs args,IFormView formView,
			ItpRuleTemplateDto itpRuleTemplateDto, IFormPlugin formPlugin) {
		// Only do-nothing operations whose key ends with the DTO suffix are handled; anything else
		// passes through without being cancelled.
		if(!(args.getSource() instanceof Donothing)) {
			return;
		}
		if(!((Donothing) args.getSource()).getOperateKey().endsWith(itpRuleTemplateDto.getSuffix())) {
			return;
		}
		EntryGrid entryentity = (EntryGrid)formView.getControl(itpRuleTemplateDto.getEntryentity());
		// The target row is the grid's focused row, which may differ from the model's current
		// entry row used in closedCallBack.
		int focusRow = entryentity.getEntryState().getFocusRow();
		DynamicObject tabletype = (DynamicObject)formView.getModel().getValue(itpRuleTemplateDto.getTable(), focusRow);
		//判断是否选择数据源
		if(tabletype == null) {
			formView.showTipNotification(ResManager.loadKDString("请先选择数据源。", "AbstractAccessConfigPlugin_0", "taxc-bdtaxr-base", new Object[0]));
			// Cancelling stops the operation, so no page is opened without a data source.
			args.setCancel(true);
			return;
		}
		String ischild = tabletype.getString("ischild");
		String entityNumber=tabletype.getString("name");
		// 设置
		if(itpRuleTemplateDto.getSetting().equals(((Donothing) args.getSource()).getOperateKey())) {
			if("false".equals(ischild)&&StringUtil.isNotBlank(tabletype.getString("subname"))){//ischild 为 "false" 时 entityNumber 取 subname 值
				entityNumber=tabletype.getString("subname");
			}
			// The setting key becomes the callback action id, which closedCallBack matches to
			// write the filter back.
			openSettingPage(focusRow, tabletype.getLong("id"), entityNumber, itpRuleTemplateDto.getEntryentity(), itpRuleTemplateDto.getConditionjson(),
					itpRuleTemplateDto.getFiltercondition(), itpRuleTemplateDto.getSetting(), formView, formPlugin);
		// 高级配置
		} else if (itpRuleTemplateDto.getSetadvancedconf().equals(((Donothing) args.getSource()).getOperateKey())) {
			operateAdvanceConfig(args, formView, itpRuleTemplateDto, formPlugin);
		}
	}

	/**
	 * 获取高级配置的默认值
	 *
	 * @param datasourceId 数据源Id
	 * @param filedKey 字段key, 可为null
	 * @param formView view
	 */
	public static String getDefaultAdvanceFromFormParams(Long datasourceId, String filedKey, IFormView formView) {
		// Lookup is two-step: exact key first, then the source-wide wildcard. Example: id 42 and a
		// null field key try "42_null", then "42_*"; an empty string under the first key falls
		// through, and null is returned if neither is set.
		String key1 = datasourceId + "_" + filedKey;
		String defaultValue = (String) formView.getFormShowParameter().getCustomParam(key1);
		if (StringUtil.isNotEmpty(defaultValue)) {
			return defaultValue;
		}
		String key2 = datasourceId + "_*";
		return (String) formView.getFormShowParameter().getCustomParam(key2);
	}
	 
	public static void openSettingPage(int rowIndex,long entityId,String entityNumber, String entityfield,String conditionjson,String filtercondition,String actionId,
			IFormView formView, IFormPlugin formPlugin) {
		// The page is pre-filled with the row's saved condition JSON and description so editing
		// continues from what was stored.
		DynamicObject selectedRow = formView.getModel().getEntryRowEntity(entityfield, rowIndex);
		FormShowParameter formshowParameter = new FormShowParameter();
		formshowParameter.setFormId("bdtaxr_filterconditions");
		CloseCallBack closeCallBack = new CloseCallBack(formPlugin, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		formshowParameter.setCustomParam("entityId", entityId);
		formshowParameter.setCustomParam("entityNumber", entityNumber);
		formshowParameter.setCustomParam("filterJson",  selectedRow.get(conditionjson));
		formshowParameter.setCustomParam("description", selectedRow.get(filtercondition));
		// Rule type and org id are forwarded only when the calling form has them; the org check
		// also covers forms with no org field.
		Object ruleType = formView.getFormShowParameter().getCustomParams().get("ruletype");
		if(null != ruleType){
			formshowParameter.setCustomParam("ruletype", ruleType);
		} 
		IDataEntityProperty orgProperty = formView.getModel().getProperty("org");
		if(orgProperty != null){
			DynamicObject org = (DynamicObject) formView.getModel().getValue("org");
			if(org != null){
				formshowParameter.setCustomParam("orgid", org.getString("id"));
			}
		}
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formView.showForm(formshowParameter);
	}

	public static void operateAdvanceConfig(BeforeDoOperationEventArgs args,IFormView formView,
			 ItpRuleTemplateDto itpRuleTemplateDto,IFormPlugin formPlugin) {
		EntryGrid entryentity =(EntryGrid)formView.getControl(itpRuleTemplateDto.getEntryentity());
		int focusRow = entryentity.getEntryState().getFocusRow();
		// 获取高级配置值
		String advancedconfjson = (String)formView.getModel().getValue(itpRuleTemplateDto.getAdvancedconfjson(), focusRow);
		// Only the "jsflqs" and "cysldsqs" data types send the row's VAT rate; other types send
		// zero.
		String datatype = (String)formView.getModel().getValue(itpRuleTemplateDto.getDatatype(), focusRow);
		BigDecimal vatrate =  BigDecimal.ZERO;
		// 增值税类型取当前行税率
		if (datatype.equals("jsflqs") || datatype.equals("cysldsqs")) {
			vatrate = (BigDecimal)formView.getModel().getValue(itpRuleTemplateDto.getVatrate(), focusRow);
		}
		
		AdvanceConfDto advanceConfDto = new AdvanceConfDto(advancedconfjson, datatype, vatrate);
		operationConfigClick(formView.getModel(),formView,advanceConfDto,args,entryentity, formPlugin, itpRuleTemplateDto);
	}

	public static void setRuleConfig(BeforeF7SelectEvent evt, IDataModel dataModel, IFormView formView, ItpRuleTemplateDto itpRuleTemplateDto) {
		 String fieldName = evt.getProperty().getName();
       	// Uses the model's current entry row for both the amount-field and data-source F7
       	// handling.
       	int rowIndex = dataModel.getEntryCurrentRowIndex(itpRuleTemplateDto.getEntryentity());
		//定义取数字段时过滤数据源
		if (fieldName.equals(itpRuleTemplateDto.getAmountfield())){
			DynamicObject tabletype = (DynamicObject)dataModel.getValue(itpRuleTemplateDto.getTable(),rowIndex);
			//校验数据源id
			if(tabletype == null) {
				formView.showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateBusiness_0", "taxc-bdtaxr-base", new Object[0]));
				evt.setCancel(true);
				return;
			}
			String entityname = tabletype.getString("entityname");
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			if (!EntityV3Constant.ENTITY_V3.containsKey(entityname)){  
				// Non-V3 sources list only this table's entries with state "1" and isamount "1".
				QFilter id = new QFilter("tableid","=",tabletype.get("id")).and("state","=","1").and("isamount","=","1");
				formShowParameter.getListFilterParameter().setFilter(id);
				FormShowParameter parent = ((BasedataEdit) evt.getSource()).getView().getFormShowParameter();
				// The form id of the view that owns the F7 field decides whether the list is
				// narrowed further.
				String entityName = parent.getFormId();
				// On the REDUCE entry form with "tdm_balance_new", and on the INCOME form when
				// taxation number is "MS" with that table, the filter is replaced by the base
				// filter combined with debit-or-credit local currency columns.
				if ( RuleTypeEnum.REDUCE.getEntry().equals(entityName) && "tdm_balance_new".equals(tabletype.get("name"))) {
					QFilter fieldFilter = new QFilter("fieldname","=","debitlocalcurrency").or(new QFilter("fieldname","=","creditlocalcurrency"));
					formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
				}
				if ( RuleTypeEnum.INCOME.getEntry().equals(entityName)) {
					DynamicObject taxation = (DynamicObject)dataModel.getValue("taxation");
					if(null != taxation && taxation.getString("number").equals("MS")){
						if("tdm_balance_new".equals(tabletype.get("name"))){
							QFilter fieldFilter = new QFilter("fieldname","=","debitlocalcurrency").or(new QFilter("fieldname","=","creditlocalcurrency"));
							formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
						}
					}
				}
			}else{
				// V3 sources get no list filter here, only a caption for the column-member picker.
				formShowParameter.setCaption(ResManager.loadKDString("列维成员选择", "RuleTemplateBusiness_1", "taxc-bdtaxr-base", new Object[0]));
			}
		}
		//数据源过滤指定范围
		if(fieldName.equals(itpRuleTemplateDto.getTable())){
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			IDataEntityProperty property = dataModel.getProperty("org");
			if(property != null){
				DynamicObject org = (DynamicObject) dataModel.getValue("org");
				if(org != null){
					// The data-source list is scoped to the row's org when the form has an org
					// field holding a value.
					formShowParameter.setUseOrgId(org.getLong("id"));
				}
			}
			//获取页面规则代码
			String formId = formView.getFormShowParameter().getFormId();
			// A form with no rule type mapped gets no range filter, so all data sources stay
			// selectable.
			String ruleType = RuleCodeEnum.getRuleType(formId);
			//按规则代码查询数据源规则范围，限定可选数据源
			if(StringUtil.isNotBlank(ruleType)){
				QFilter filter = new QFilter("basedataid.billno", "=", ruleType);
				// Collects the rule-range record ids whose base-data bill number equals the rule
				// type and limits the list to them; no matches gives an empty "in" list.
				DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[] { filter});
				formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e-> e.getLong("id")).collect(Collectors.toList())));
			}
		}
	}
	
	public static void operationConfigClick(IDataModel dataModel, IFormView formView, AdvanceConfDto advanceConfDto,
			BeforeDoOperationEventArgs args, EntryGrid entryentity, IFormPlugin plugin, ItpRuleTemplateDto itpRuleTemplateDto) {
		int focusRow = entryentity.getEntryState().getFocusRow();
		DynamicObject tabletype = (DynamicObject)dataModel.getValue(itpRuleTemplateDto.getTable(),focusRow);
		DynamicObject amountfield = (DynamicObject)dataModel.getValue(itpRuleTemplateDto.getAmountfield(),focusRow);
		String entitySuffix = ((Donothing) args.getSource()).getOperateKey(); // 获取操作标识后缀
		// Strips the advanced-config key from the operate key; when called from beforeDoOperation
		// the two are equal, so the suffix is empty and the callback id equals the advanced-config
		// key.
		entitySuffix = entitySuffix.replace(itpRuleTemplateDto.getSetadvancedconf(), "");
		//校验取数字段是否为空
		if(amountfield == null) {
			formView.showTipNotification(ResManager.loadKDString("请先选择取数字段。", "RuleTemplateBusiness_2", "taxc-tctb-common", new Object[0]));
			args.setCancel(true);
			return;
		}
		// v3
		Long fieldEntityId = null;
		// V3 sources use the id of the source's "column" entry row; others use the picked amount
		// field's id.
		if (EntityV3Constant.ENTITY_V3.containsKey(tabletype.getString("entityname"))) {
			// 列维字段
			Optional<DynamicObject> first = tabletype.getDynamicObjectCollection("entryentity").stream()
					.filter(o -> "column".equals(o.getString("fieldname"))).findFirst();
			if (first.isPresent()) {
				fieldEntityId = first.get().getLong("id");
			}
		} else {
			fieldEntityId = amountfield.getLong("id");
		}

		// If a V3 source has no "column" entry, no page opens and the operation is not cancelled.
		if (fieldEntityId != null) {
			QFilter tableFilter = new QFilter("id", "=", tabletype.getLong("id"));
			QFilter fieldFilter = new QFilter("entryentity.id","=", fieldEntityId);
			//查询高级配置所选数据字段类型
			DynamicObject obj = QueryServiceHelper.queryOne("tctb_custom_datasource", "entryentity.accesslogic",new QFilter[] {tableFilter,fieldFilter});
			if(ObjectUtils.isNotEmpty(obj)){
				openAdvancedConfPage(advanceConfDto, formView, focusRow, tabletype.getLong("id"), itpRuleTemplateDto.getSetadvancedconf() + entitySuffix, plugin, obj.getString("entryentity.accesslogic"));
			}
		}
	}

	private static void openAdvancedConfPage(AdvanceConfDto advanceConfDto, IFormView formView,
			int rowIndex, long entityId, String actionId, IFormPlugin plugin, String accesslogic) {
		// Passes the access logic with the DTO's current values so the page shows and edits the
		// row's saved settings.
		FormShowParameter formshowParameter = new FormShowParameter();
		formshowParameter.setFormId("bdtaxr_advancedconf");
		CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		formshowParameter.setCustomParam("entityId", entityId);
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formshowParameter.getCustomParams().put("advancedConfData", accesslogic);
		formshowParameter.getCustomParams().put("advancedConfValue", advanceConfDto.getAdvancedconfjson());
		formshowParameter.getCustomParams().put("datatype", advanceConfDto.getDatatype());
		formshowParameter.getCustomParams().put("vatrate", advanceConfDto.getVatrate());
		formshowParameter.getCustomParams().put("yzvatrate", advanceConfDto.getYzvatrate());
		formshowParameter.getCustomParams().put("jsbl", advanceConfDto.getJsbl());
		formshowParameter.getCustomParams().put("advanceconfKey", advanceConfDto.getAdvanceconfKey());
		formshowParameter.getCustomParams().put("convert_rate_json", advanceConfDto.getConvertExrateJson());
		formshowParameter.getCustomParams().put("onlyRead", advanceConfDto.getOnlyRead());
		formView.showForm(formshowParameter);
	}

	public static void closedCallBack(ClosedCallBackEvent evt, IFormView formView, ItpRuleTemplateDto itpRuleTemplateDto) {

		// A null return from either page leaves the row unchanged; values go to the model's
		// current entry row.
		if(itpRuleTemplateDto.getSetting().equals(evt.getActionId())) {
			Map<String, Object> filterData = (Map<String, Object>)evt.getReturnData();
			if(filterData != null) {
				int currentRowIndex = formView.getModel().getEntryCurrentRowIndex(itpRuleTemplateDto.getEntryentity());
				formView.getModel().setValue(itpRuleTemplateDto.getFiltercondition(), filterData.get("filterdescription"), currentRowIndex);
				formView.getModel().setValue(itpRuleTemplateDto.getConditionjson(), filterData.get("filtervalue"), currentRowIndex);
			}
			
		}
		if(itpRuleTemplateDto.getSetadvancedconf().equals(evt.getActionId())) {
			Map<String, Object> filterData = (Map<String, Object>)evt.getReturnData();
			if(filterData != null) {
				int currentRowIndex = formView.getModel().getEntryCurrentRowIndex(itpRuleTemplateDto.getEntryentity());
				formView.getModel().setValue(itpRuleTemplateDto.getAdvancedconf(), filterData.get("advancedconf"), currentRowIndex);
				formView.getModel().setValue(itpRuleTemplateDto.getAdvancedconfjson(), filterData.get("advancedconfjson"), currentRowIndex);
				// The exchange-rate JSON is written only when the entity type defines
				// "exratejson".
				if(formView.getModel().getDataEntityType().getAllFields().containsKey("exratejson")){
					formView.getModel().setValue("exratejson", filterData.get("convert_rate_json"), currentRowIndex);
				}
				// 按数据类型回写税率等高级配置值
				Object datatype =  formView.getModel().getValue(itpRuleTemplateDto.getDatatype(), currentRowIndex);
				// "jsflqs", "cysldsqs" and "sehshsj" write the VAT rate, "gjqs" writes "jsbl", and
				// "yjjsflqs" writes both VAT rates; any other data type writes neither.
				if (datatype.equals("jsflqs") || datatype.equals("cysldsqs") || datatype.equals("sehshsj")) {
					formView.getModel().setValue(itpRuleTemplateDto.getVatrate(), filterData.get("vatrate"), currentRowIndex);
				}else if (datatype.equals("gjqs")){
					formView.getModel().setValue("jsbl", filterData.get("jsbl"), currentRowIndex);
				}else if (datatype.equals("yjjsflqs")) {
					formView.getModel().setValue(itpRuleTemplateDto.getVatrate(), filterData.get("vatrate"), currentRowIndex);
					formView.getModel().setValue("yzvatrate", filterData.get("yzvatrate"), currentRowIndex);
				}

			}
			
		}

	}
	
	private static String[] splitSelectKey(String selectKey) {
        // Splits on commas as given, e.g. "a,b" gives ["a","b"].
        String[] key = selectKey.split(",");
        return key;
    }

	private static BiPredicate<String,String> predicate(String table,List<String> columns) {
		//	期初 期末
		BiPredicate<String,String> predicate = (table1, amountValue)-> table.equals(table1) && columns.contains(amountValue); 
		return predicate;
	}
	
	private static DynamicObject queryDatasourceEntry(DynamicObject tableValue, String value) {
		QFilter tableIdQfilter = new QFilter("tableid", "=", tableValue.get("id"));
		QFilter fieldnameQfilter = new QFilter("fieldname", "=", value);
		// The amount-field branch of propertyChanged treats a null result as no matching entry.
		return QueryServiceHelper.queryOne("tctb_datasource_entry", "fieldsubname", new QFilter[] {tableIdQfilter,fieldnameQfilter});
	}
	
}
