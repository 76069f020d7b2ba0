/*
 * Configures the list of draft multi-column declaration reports. The parent's filter setup is
 * extended for the tax-system column, and each row's bill status, tax system, account set type,
 * remarks and adjustment-period fields are passed into the parameters the parent uses. The model
 * number comes from the TSD001 table enum, and a fixed pair of template types is supplied.
 */
package kd.taxc.itp.formplugin.papers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.itp.formplugin.declarereport.AbstractItpDeclareReportMultiListPlugin;

/**
 * @描述：底稿管理多栏申报表列表展示
 */
public class DraftDeclareReportMultiQueryListPlugin extends AbstractItpDeclareReportMultiListPlugin {

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// The parent initialises the filter container first, so the changes below adjust columns
		// it has already set up.
		super.filterContainerInit(args);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		FilterContainerInitEvent contInitEvent = args.getFilterContainerInitEvent();
		@SuppressWarnings("unchecked")
		List<FilterColumn> filterColumnList = contInitEvent.getCommonFilterColumns();
		@SuppressWarnings("unchecked")
		List<FilterColumn> schemeColumnList = contInitEvent.getSchemeFilterColumns();

		// 过滤类型
		List<String> templates = getTemplateTypeList();
		List<ComboItem> combos = new ArrayList<>(templates.size());
		for (FilterColumn column : filterColumnList) {
			if ("taxsystem.name".equals(column.getFieldName())) {
				CommonFilterColumn typeColumn = (CommonFilterColumn) column;
				// The default "1" is applied to every common column named taxsystem.name. It
				// becomes mandatory only when the nolimit custom parameter is exactly the string
				// "false", and a missing parameter leaves it optional.
				column.setDefaultValue("1");
				String nolimit = (String) customParams.get("nolimit");
				if ("false".equals(nolimit)) {
					typeColumn.setMustInput(true);
				}
			}
		}
		for (FilterColumn column : schemeColumnList) {
			if ("taxsystem.name".equals(column.getFieldName())) {
				SchemeFilterColumn typeColumn = (SchemeFilterColumn) column;
				// Only the first matching scheme column receives the combos list, because break
				// ends the search.
				typeColumn.setComboItems(combos);
				break;
			}
		}
	}

	@Override
	protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
		customParams.put("papers_status", object.get("billstatus"));
		// taxsystem must be a set reference on the row, since its id is read directly.
		customParams.put("taxationsys", object.getDynamicObject("taxsystem").getLong("id"));
		customParams.put("zt_type", object.getString("accountsettype"));
		customParams.put("comment",object.getString("remarks"));
		customParams.put("isadjustperiod",object.getBoolean("isadjustperiod"));
		customParams.put("adjustperiod",object.getString("adjustperiod"));
	}

	@Override
	public String getModelNumber() {
		return MultiTableEnum.TSD001.getModel();
	}

	@Override
	protected List<String> getTemplateTypeList() {
		// The list holds two template keys. filterContainerInit also reads it, to size its combo
		// list.
		List<String> types = new ArrayList<>(2);
		types.add("sdsjt_bd");
		types.add("sdsjt_jt");
		return types;
	}

}
