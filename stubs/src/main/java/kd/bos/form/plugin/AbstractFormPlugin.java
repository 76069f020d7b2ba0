// Stand-in for the Kingdee Cosmic platform (kd.bos): base of form plug-ins: the hooks the host calls and the accessors to view, model, page cache and controls.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin implements IFormPlugin, ItemClickListener, ClickListener {
    private IFormView view;

    public void setView(IFormView view) { this.view = view; }
    public IFormView getView() { return view; }
    public IDataModel getModel() { return view.getModel(); }
    public IPageCache getPageCache() { return view.getPageCache(); }
    public <T extends Control> T getControl(String key) { return view.getControl(key); }
    public String getPluginName() { return getClass().getName(); }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            if (c != null) {
                c.addClickListener(this);
            }
        }
    }

    public void initialize() {}
    public void registerListener(EventObject e) {}
    public void preOpenForm(PreOpenFormEventArgs e) {}
    public void afterCreateNewData(EventObject e) {}
    public void loadData(LoadDataEventArgs e) {}
    public void afterLoadData(EventObject e) {}
    public void beforeBindData(EventObject e) {}
    public void afterBindData(EventObject e) {}
    public void propertyChanged(PropertyChangedArgs e) {}
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {}
    public void afterDoOperation(AfterDoOperationEventArgs args) {}
    public void confirmCallBack(MessageBoxClosedEvent evt) {}
    public void closedCallBack(ClosedCallBackEvent evt) {}
    public void pageRelease(EventObject e) {}
}
