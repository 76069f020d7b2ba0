// Stand-in for the Kingdee Cosmic platform (kd.bos): the view of an open form, bill, list or report. It records what a
// person would see (notifications, confirmations, shown forms, enable/visible states ...) in plain lists and maps for tests.
package kd.bos.form.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.AppMetadata;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    /** A confirmation box that was shown. */
    public static class Confirm {
        public final String message;
        public final String callBackId;
        public final MessageBoxOptions options;
        public final ConfirmTypes type;
        public final ConfirmCallBackListener listener;
        public final Map<Integer, String> buttons;
        /** How it was answered (null while still open). */
        public MessageBoxResult answer;

        Confirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> buttons) {
            this.message = message;
            this.callBackId = listener == null ? null : listener.getCallBackId();
            this.options = options;
            this.type = type;
            this.listener = listener;
            this.buttons = buttons;
        }
    }

    private static int pageSeq;
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.cardentry.", "kd.bos.report."};

    private final String pageId;
    private final FormShowParameter showParameter;
    private final IFormView parentView;
    private final String formId;
    private final String entityId;
    private final boolean list;
    private final Properties formMeta;
    private final Properties entityMeta;
    final FormViewPluginProxy plugins = new FormViewPluginProxy();
    AbstractReportListDataPlugin reportDataPlugin;
    DataModel model;
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Control> controls = new HashMap<>();

    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> successNotifications = new ArrayList<>();
    private final List<OperationResult> operationResults = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private boolean closed;
    private Object returnData;

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private final ControlFilters controlFilters = new ControlFilters();
    final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    final List<QFilter> listFilters = new ArrayList<>();

    FormView(FormShowParameter showParameter, IFormView parentView, String formId, String entityId, boolean list) {
        synchronized (FormView.class) {
            this.pageId = "page" + (++pageSeq);
        }
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.formId = formId;
        this.entityId = entityId;
        this.list = list;
        this.formMeta = formId == null ? new Properties() : AppMetadata.get(formId);
        this.entityMeta = entityId == null || entityId.equals(formId) ? new Properties() : AppMetadata.get(entityId);
    }

    /** App metadata of this form (then of its entity). */
    public String meta(String key) {
        String v = formMeta.getProperty(key);
        return v != null ? v : entityMeta.getProperty(key);
    }

    List<String> metaList(String key) {
        List<String> out = new ArrayList<>();
        String v = meta(key);
        if (v != null) {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /** Metadata keys (of the form, then its entity) starting with a prefix. */
    List<String> metaKeys(String prefix) {
        List<String> out = new ArrayList<>();
        for (Properties p : new Properties[]{formMeta, entityMeta}) {
            for (String k : p.stringPropertyNames()) {
                if (k.startsWith(prefix) && !out.contains(k)) {
                    out.add(k);
                }
            }
        }
        return out;
    }

    List<AbstractFormPlugin> formPlugins() {
        List<AbstractFormPlugin> out = new ArrayList<>();
        for (IFormPlugin p : plugins.getPlugIns()) {
            out.add((AbstractFormPlugin) p);
        }
        return out;
    }

    void firePropertyChanged(String key, int row, Object oldValue, Object newValue) {
        IDataEntityProperty p = model.getProperty(key);
        PropertyChangedArgs args = new PropertyChangedArgs(p != null ? p : FormHost.property(key),
                new ChangeData[]{new ChangeData(row, oldValue, newValue)});
        for (AbstractFormPlugin plugin : formPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    public String getPageId() { return pageId; }
    public String getFormId() { return formId; }
    public boolean isList() { return list; }

    @Override public IDataModel getModel() { return model; }
    @Override public FormShowParameter getFormShowParameter() { return showParameter; }
    @Override public IFormView getParentView() { return parentView; }
    @Override public IFormView getView(String pageId) { return FormHost.getView(pageId); }
    @Override public String getEntityId() { return entityId; }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        // Here getService can only return the plugin proxy, and any other service type gives null.
        // The platform view supplies further services, such as the client view proxy.
        return type.isInstance(plugins) ? (T) plugins : null;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) { return cache.get(key); }
            public void put(String key, String value) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }
            public void remove(String key) { cache.remove(key); }
            public Map<String, String> getAll() { return new HashMap<>(cache); }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control newControl(String key) {
        String type = meta("control." + key);
        if (type == null) {
            type = model == null ? "FieldEdit" : model.isEntry(key) ? "EntryGrid" : model.baseEntityOf(key) != null ? "BasedataEdit" : "FieldEdit";
        }
        List<String> names = new ArrayList<>();
        if (type.contains(".")) {
            names.add(type);
        } else {
            for (String p : CONTROL_PACKAGES) {
                names.add(p + type);
            }
        }
        for (String n : names) {
            try {
                return (Control) Class.forName(n).newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("unknown control type " + type + " of " + key + " on " + formId);
    }

    /**
     * This stub only records the parameter. No form is opened, so no plugin of the shown form
     * runs, unlike on the platform.
     */
    @Override public void showForm(FormShowParameter parameter) { shownForms.add(parameter); }
    @Override public void showErrorNotification(String message) { errorNotifications.add(message); }
    @Override public void showTipNotification(String message) { tipNotifications.add(message); }
    @Override public void showSuccessNotification(String message) { successNotifications.add(message); }
    /**
     * This stub ignores showTime and records only the message.
     */
    @Override public void showSuccessNotification(String message, Integer showTime) { successNotifications.add(message); }
    @Override public void showOperationResult(OperationResult result) { operationResults.add(result); }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(message, options, null, callBack, null));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(message, options, type, callBack, null));
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener callBack, Map<Integer, String> btnNames) {
        // This stub drops the detail text and records only the main message. The platform passes
        // the detail to the confirmation box.
        confirms.add(new Confirm(message, options, type, callBack, btnNames));
    }

    /**
     * This stub only stores enable and visible states per key for tests to read, while the
     * platform sends them to the client.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    @Override
    public void setVisible(Boolean vis, String... keys) {
        for (String k : keys) {
            visible.put(k, vis);
        }
    }

    @Override public void updateControlMetadata(String key, Map<String, Object> metadata) { controlMetadata.put(key, metadata); }
    @Override public void updateView(String key) { updatedViews.add(key); }

    @Override
    public void invokeOperation(String operateKey) {
        invokedOperations.add(operateKey);
        FormHost.doOperation(this, operateKey);
    }

    /** Stand-in: the data this (child) view hands back to its parent's close callback when it closes. */
    public void returnDataToParent(Object data) { this.returnData = data; }

    /**
     * Closing here only releases the page and, for a child view, hands returnData to the parent's
     * close callback. Nothing is sent to a client.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        FormHost.release(this);
        if (parentView instanceof FormView && showParameter.getCloseCallBack() != null) {
            FormHost.fireClosed((FormView) parentView, showParameter.getCloseCallBack(), returnData);
        }
    }

    // ---- records for tests
    public List<String> getErrorNotifications() { return errorNotifications; }
    public List<String> getTipNotifications() { return tipNotifications; }
    public List<String> getSuccessNotifications() { return successNotifications; }
    public List<OperationResult> getOperationResults() { return operationResults; }
    public List<Confirm> getConfirms() { return confirms; }
    public List<FormShowParameter> getShownForms() { return shownForms; }
    public Boolean getEnable(String key) { return enabled.get(key); }
    public Boolean getVisible(String key) { return visible.get(key); }
    /**
     * getControl creates the control when it is missing, so asking about an unknown key can throw
     * IllegalStateException in this stub.
     */
    public boolean isMustInput(String key) {
        Control c = getControl(key);
        return c instanceof FieldEdit && ((FieldEdit) c).isMustInput();
    }
    public Map<String, Object> getControlMetadata(String key) { return controlMetadata.get(key); }
    public List<String> getUpdatedViews() { return updatedViews; }
    public List<String> getInvokedOperations() { return invokedOperations; }
    public boolean isClosed() { return closed; }
    public Object getReturnData() { return returnData; }

    // ---- list state
    public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    public Object getFocusRowPkId() { return focusRowPkId; }
    public void setFocusRowPkId(Object pk) { this.focusRowPkId = pk; }
    public ControlFilters getControlFilters() { return controlFilters; }
    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }
    public List<FilterColumn> getSchemeFilterColumns() { return schemeFilterColumns; }
    public List<QFilter> getListFilters() { return listFilters; }

    @Override
    public String toString() { return "FormView[" + formId + (list ? " list" : "") + ", " + pageId + "]"; }
}
