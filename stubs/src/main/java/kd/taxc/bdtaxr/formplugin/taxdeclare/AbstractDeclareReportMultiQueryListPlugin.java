// Stand-in for the tax base library kd.taxc.bdtaxr: list of the declare mains of a model. Shows only the list's
// template types and opens a row's declare page (read-only) with the row's org, period and number plus the subclass's params.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;

public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {

    public abstract String getModelNumber();

    protected abstract List<String> getTemplateTypeList();

    /** Adds the subclass's editor params taken from the opened declare main row. */
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject declareMain) {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(new QFilter("templatetype", "in", getTemplateTypeList()));
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Object pk = e.getParameter().getPkId() != null ? e.getParameter().getPkId() : getFocusRowPkId();
        if (pk == null) {
            return;
        }
        DynamicObject main = BusinessDataServiceHelper.loadSingle(pk, MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable());
        if (main == null) {
            return;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, Object> params = new HashMap<>();
        params.put("entryid", main.getString("id"));
        params.put("readonly", Boolean.TRUE);
        params.put("billno", main.getString("billno"));
        params.put("orgid", main.getString("org.id"));
        params.put("skssqq", main.getDate("skssqq") == null ? null : f.format(main.getDate("skssqq")));
        params.put("skssqz", main.getDate("skssqz") == null ? null : f.format(main.getDate("skssqz")));
        setExtendCustomParams(params, main);
        e.getParameter().getCustomParams().putAll(params);
        Object type = main.get("templatetype");
        TemplateEnum template = TemplateEnum.getEnumByDeclareType(type instanceof DynamicObject ? ((DynamicObject) type).getString("number") : String.valueOf(type));
        if (template != null) {
            e.getParameter().setFormId(template.getDeclarePage());
            // the declare page is a form, not a bill of the main table: the row comes in the custom params
            e.getParameter().setPkId(null);
        }
    }
}
