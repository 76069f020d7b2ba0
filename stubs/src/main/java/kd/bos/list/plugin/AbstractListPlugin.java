// Stand-in for the Kingdee Cosmic platform (kd.bos): base of list plug-ins: list hooks and the list's selection, focus and control filters.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.host.FormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
    public ListSelectedRowCollection getSelectedRows() { return ((FormView) getView()).getSelectedRows(); }
    public Object getFocusRowPkId() { return ((FormView) getView()).getFocusRowPkId(); }
    public ControlFilters getControlFilters() { return ((FormView) getView()).getControlFilters(); }

    public void filterContainerInit(FilterContainerInitArgs args) {}
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {}
    public void setFilter(SetFilterEvent e) {}
    public void beforeShowBill(BeforeShowBillFormEvent e) {}
}
