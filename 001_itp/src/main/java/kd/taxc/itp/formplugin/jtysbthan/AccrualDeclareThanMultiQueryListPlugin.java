/*
 * Configures a multi-table declaration query list built on the shared ITP declare-report list
 * base. During filter setup it presets common filter defaults from the form's custom parameters
 * and makes the tax-system filter mandatory when "nolimit" is "false". After new data is created
 * it may hide the comparison-type field, depending on an app parameter of the user's default tax
 * org. When a row is opened, its fields are copied into custom parameters. Further overrides
 * supply the model number and template type list.
 */
package kd.taxc.itp.formplugin.jtysbthan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;
import kd.taxc.itp.formplugin.declarereport.AbstractItpDeclareReportMultiListPlugin;

/**
 * 申报信息查询
 */
public class AccrualDeclareThanMultiQueryListPlugin extends AbstractItpDeclareReportMultiListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The base filter setup runs first, and the loops below then adjust the same columns.
        super.filterContainerInit(args);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        FilterContainerInitEvent contInitEvent = args.getFilterContainerInitEvent();
        List<FilterColumn> filterColumnList = contInitEvent.getCommonFilterColumns();
        List<FilterColumn> schemeColumnList = contInitEvent.getSchemeFilterColumns();
        List<String> templates = getTemplateTypeList();
        List<ComboItem> combos = new ArrayList<>(templates.size());
        for (FilterColumn column : filterColumnList) {
            if ("taxsystem.name".equals(column.getFieldName())) {
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                column.setDefaultValue("1");
                // The parameter is read as a String, and only the exact value "false" makes the
                // filter mandatory, so a missing parameter leaves it optional.
                String nolimit = (String) customParams.get("nolimit");
                if ("false".equals(nolimit))
                    typeColumn.setMustInput(true);
            }
            // 集团合并
            if ("accountsettype".equals(column.getFieldName())) {
                // The default comes straight from the custom parameter, so a null is passed
                // through when the parameter is absent.
                String accountsettype = (String) customParams.get("accountsettype");
                column.setDefaultValue(accountsettype);
            }
            if ("billstatus".equals(column.getFieldName())) {
                // Bill status follows the same pattern and reuses the local variable name.
                String accountsettype = (String) customParams.get("billstatus");
                column.setDefaultValue(accountsettype);
            }
        }
        // Only the first scheme column named taxsystem.name gets its combo items replaced, and
        // then the loop stops.
        for (FilterColumn column : schemeColumnList) {
            if ("taxsystem.name".equals(column.getFieldName())) {
                SchemeFilterColumn typeColumn = (SchemeFilterColumn) column;
                typeColumn.setComboItems(combos);
                break;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The default tax org is resolved from the current request's org and user. A null means
        // the user has none, so the method stops after showing the error and never reaches the
        // parameter lookup with a null org.
        Long defaultOrgId = ItpTaxOrgCommonBusiness.getParameterSettingValueDefaultOrgId(RequestContext.get().getOrgId(), RequestContext.get().getCurrUserId());
        if (defaultOrgId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有可用的税务组织，请前往基础资料进行配置或联系管理员！", "AccrualDeclareThanMultiQueryListPlugin_12", "taxc-itp", new Object[0]));
            return;
        }
        String parameterValue = (String) SystemParamUtil.getAppParameter("itp", "jtsdshjsbd",defaultOrgId);
        // The comparison-type field is hidden only when the jtsdshjsbd parameter equals tsbd,
        // ignoring case; any other value, including null, leaves it visible.
        if ("tsbd".equalsIgnoreCase(parameterValue)) {
            this.getView().setVisible(false, "comparisontype");
        }
    }


    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
        // Row values are stored under different key names: billstatus becomes papers_status and
        // remarks becomes comment.
        customParams.put("papers_status", object.get("billstatus"));
        // The row's taxsystem reference must be non-null, because its id is read directly after
        // the cast.
        customParams.put("taxationsys", ((DynamicObject) object.get("taxsystem")).getLong("id"));
        customParams.put("zt_type", object.getString("accountsettype")); //账套类型（控股公司、集团合并）
        customParams.put("comment", object.getString("remarks"));    //备注（申报版本）
        customParams.put("comparisontype", object.getString("comparisontype"));    //比对类型
    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList() {
        // The list holds two fixed template type numbers, and filterContainerInit uses its size as
        // the initial capacity of the combo list.
        List<String> types = new ArrayList<>(2);
        types.add("jtysbbd_bd");
        types.add("jtysbbd_jt");
        return types;
    }
}
