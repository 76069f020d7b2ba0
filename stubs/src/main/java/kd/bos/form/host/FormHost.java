// Stand-in for the Kingdee Cosmic platform (kd.bos): the host that drives form, bill, list and report plug-ins the way the
// platform does (open, set a value, click an item, do an operation, answer a confirmation, close a child form, F7, query a
// report). Forms and their plug-ins come from app metadata (kd.bos.metadata.AppMetadata, one file per form/entity):
//   name=<caption> app=<app id>  caption and app of a form
//   plugins=<classes>            form/bill/report plug-ins in order (report data plug-ins too); listplugins=<classes> for a list
//   entity=<entity>              the entity of a form or dedicated list form (default: the form id)
//   control.<key>=<type>         control type (simple name in kd.bos.form.control/field/cardentry, kd.bos.report, or full name)
//   basedata.<field>=<entity>    base entity of a base-data field (basedata.<entry>.<field> in an entry; read by EntityMetadataCache)
//   table=<entity>               a query list over that entity's records (read by DataStore)
//   default.<field>=<value>      value of a header field in new data (true/false, else text)
//   entries=e1,e2                entries; fields=a,e1.b,e1.sub.c  fields declared before any value is set (dotted: in an entry)
//   formop.<op>=<kind>[:<entry>] kind of an operation: save, delete, submit, audit, unaudit, donothing (entity operations run
//                                through OperationServiceHelper), none (form only), newentry, deleteentry, new, copy, refresh, close
//   item.<item>=<op>             the operation a toolbar item runs after its click
//   filter.common=f1,f2 / filter.scheme=f1   filter columns of a list
//   filters=f1,f2 / comparetype.<f>=<id> / columns=c1,grp(c2|c3)   filter fields, compare types and columns of a report
package kd.bos.form.host;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.AppMetadata;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class FormHost {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    private FormHost() {}

    // ---------------------------------------------------------------- opening

    /** Opens a new form or bill (afterCreateNewData). */
    public static FormView openForm(String formId, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams == null ? null : new HashMap<>(customParams));
        return open(p, null);
    }

    /** Opens a saved bill by primary key (loadData, load, afterLoadData). */
    public static FormView openBill(String formId, Object pkId, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setCustomParams(customParams == null ? null : new HashMap<>(customParams));
        return open(p, null);
    }

    /** Opens the list of an entity (its listplugins=), or a dedicated list form (its plugins=, entity=). */
    public static FormView openList(String formId, Map<String, Object> customParams) {
        ListShowParameter p = new ListShowParameter();
        String entity = AppMetadata.get(formId).getProperty("entity");
        p.setFormId(entity == null ? "bos_list" : formId);
        p.setBillFormId(entity == null ? formId : entity);
        p.setCustomParams(customParams == null ? null : new HashMap<>(customParams));
        return open(p, null);
    }

    /** Opens a form as the platform does for a show parameter (e.g. one the parent recorded in getShownForms()). */
    public static FormView open(FormShowParameter p, IFormView parent) {
        boolean list = p instanceof ListShowParameter;
        String billFormId = list ? ((ListShowParameter) p).getBillFormId() : null;
        String formId = p.getFormId();
        String entity = list ? billFormId : AppMetadata.get(formId).getProperty("entity", formId);
        FormView v = new FormView(p, parent, formId, entity, list);
        VIEWS.put(v.getPageId(), v);
        List<String> classes = v.metaList(list ? "listplugins" : "plugins");
        if (list && classes.isEmpty() && formId != null && !formId.equals(billFormId)) {
            classes = v.metaList("plugins");
        }
        for (String c : classes) {
            Object plugin;
            try {
                plugin = Class.forName(c).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + c + " of " + formId, e);
            }
            if (plugin instanceof AbstractReportListDataPlugin) {
                v.reportDataPlugin = (AbstractReportListDataPlugin) plugin;
            } else {
                ((AbstractFormPlugin) plugin).setView(v);
                v.plugins.addPlugIn((IFormPlugin) plugin);
            }
        }
        v.model = new DataModel(v, BusinessDataServiceHelper.newDynamicObject(list ? formId : entity));
        EventObject e = new EventObject(v);
        for (AbstractFormPlugin pl : v.formPlugins()) {
            pl.initialize();
        }
        for (AbstractFormPlugin pl : v.formPlugins()) {
            pl.registerListener(e);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(v, p);
        for (AbstractFormPlugin pl : v.formPlugins()) {
            pl.preOpenForm(pre);
        }
        loadOrCreate(v);
        if (list) {
            for (String f : v.metaList("filter.common")) {
                v.commonFilterColumns.add(new CommonFilterColumn(f));
            }
            for (String f : v.metaList("filter.scheme")) {
                v.schemeFilterColumns.add(new SchemeFilterColumn(f));
            }
            FilterContainerInitArgs fa = new FilterContainerInitArgs(new FilterContainerInitEvent(v, v.commonFilterColumns, v.schemeFilterColumns));
            SetFilterEvent sf = new SetFilterEvent(v);
            for (AbstractFormPlugin pl : v.formPlugins()) {
                if (pl instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) pl).filterContainerInit(fa);
                    ((AbstractListPlugin) pl).setFilter(sf);
                }
            }
            v.listFilters.addAll(sf.getQFilters());
        }
        bind(v);
        return v;
    }

    private static void loadOrCreate(FormView v) {
        EventObject e = new EventObject(v);
        Object pk = v.getFormShowParameter().getPkId();
        if (!v.isList() && pk != null) {
            for (AbstractFormPlugin pl : v.formPlugins()) {
                pl.loadData(new LoadDataEventArgs(v));
            }
            DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, v.getEntityId());
            v.model.setDataEntity(data);
            for (AbstractFormPlugin pl : v.formPlugins()) {
                pl.afterLoadData(e);
            }
        } else {
            for (String k : v.metaKeys("default.")) {
                v.model.setDefault(k.substring(8), v.meta(k));
            }
            for (AbstractFormPlugin pl : v.formPlugins()) {
                pl.afterCreateNewData(e);
            }
        }
    }

    private static void bind(FormView v) {
        EventObject e = new EventObject(v);
        for (AbstractFormPlugin pl : v.formPlugins()) {
            pl.beforeBindData(e);
        }
        for (AbstractFormPlugin pl : v.formPlugins()) {
            pl.afterBindData(e);
        }
    }

    static FormView getView(String pageId) { return pageId == null ? null : VIEWS.get(pageId); }

    static void release(FormView v) {
        EventObject e = new EventObject(v);
        for (AbstractFormPlugin pl : v.formPlugins()) {
            pl.pageRelease(e);
        }
        VIEWS.remove(v.getPageId());
    }

    // ---------------------------------------------------------------- clicks and operations

    /** A person clicks a toolbar item: beforeItemClick, then (unless cancelled) itemClick and the item's operation (item.<key>=). */
    public static boolean clickItem(FormView v, String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(v, itemKey);
        for (AbstractFormPlugin pl : v.formPlugins()) {
            pl.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent click = new ItemClickEvent(v, itemKey);
        for (AbstractFormPlugin pl : v.formPlugins()) {
            pl.itemClick(click);
        }
        String op = v.meta("item." + itemKey);
        if (op != null) {
            doOperation(v, op);
        }
        return true;
    }

    /** A person runs an operation: beforeDoOperation; unless cancelled the operation itself; afterDoOperation. Null when cancelled. */
    public static OperationResult doOperation(FormView v, String opKey) {
        String spec = v.meta("formop." + opKey);
        if (spec == null) {
            spec = opKey.matches("save|delete|submit|audit|unaudit|new|copy|refresh|close") ? opKey : "donothing";
        }
        String kind = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
        String entry = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
        FormOperate op = newOperate(kind);
        op.setOperateKey(opKey);
        op.setEntityId(v.getEntityId());
        ListSelectedRowCollection selected = null;
        if (v.isList()) {
            selected = new ListSelectedRowCollection();
            selected.addAll(v.getSelectedRows());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        for (AbstractFormPlugin pl : v.formPlugins()) {
            pl.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = run(v, kind, entry, opKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, result);
        for (AbstractFormPlugin pl : v.formPlugins()) {
            pl.afterDoOperation(after);
        }
        return result;
    }

    private static FormOperate newOperate(String kind) {
        String name = "newentry".equals(kind) ? "kd.bos.form.operate.formop.NewEntry"
                : "deleteentry".equals(kind) ? "kd.bos.form.operate.formop.DeleteEntry"
                : "kd.bos.entity.operate." + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
        try {
            Object o = Class.forName(name).newInstance();
            if (o instanceof FormOperate) {
                return (FormOperate) o;
            }
        } catch (ReflectiveOperationException e) {
            // no such operation class: a plain form operation
        }
        return new FormOperate();
    }

    private static OperationResult run(FormView v, String kind, String entry, String opKey) {
        DataModel m = v.model;
        switch (kind) {
            case "newentry":
                m.setEntryCurrentRowIndex(entry, m.createNewEntryRow(entry));
                return success();
            case "deleteentry":
                m.deleteEntryRow(entry, m.getEntryCurrentRowIndex(entry));
                return success();
            case "new":
            case "copy":
                if (v.isList()) {
                    showBill(v, null);
                }
                return success();
            case "refresh":
                if (!v.isList()) {
                    Object pk = v.getFormShowParameter().getPkId();
                    if (pk == null) {
                        m.setDataEntity(BusinessDataServiceHelper.newDynamicObject(v.getEntityId()));
                    }
                    loadOrCreate(v);
                    bind(v);
                }
                return success();
            case "close":
                v.close();
                return success();
            case "none":
                return success();
            default:
                DynamicObject[] objs;
                if (v.isList()) {
                    List<Object> pks = new ArrayList<>();
                    for (ListSelectedRow r : v.getSelectedRows()) {
                        pks.add(r.getPrimaryKeyValue());
                    }
                    objs = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(v.getEntityId()));
                } else {
                    objs = new DynamicObject[]{m.getDataEntity()};
                }
                return OperationServiceHelper.executeOperate(opKey, v.getEntityId(), objs, OperateOption.create());
        }
    }

    private static OperationResult success() {
        OperationResult r = new OperationResult();
        r.setSuccess(true);
        return r;
    }

    // ---------------------------------------------------------------- callbacks

    /** A person answers the open confirmation box shown with this callback id (OK answers Yes). */
    public static void answerConfirm(FormView v, String callBackId, MessageBoxResult result) {
        FormView.Confirm shown = null;
        for (FormView.Confirm c : v.getConfirms()) {
            if (callBackId.equals(c.callBackId) && c.answer == null) {
                shown = c;
            }
        }
        if (shown == null) {
            throw new IllegalStateException("no open confirmation " + callBackId + " on " + v);
        }
        shown.answer = result;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, callBackId, result);
        IFormPlugin target = shown.listener.getPlugin();
        for (AbstractFormPlugin pl : v.formPlugins()) {
            if (target == null || target == pl) {
                pl.confirmCallBack(e);
            }
        }
    }

    /** A form the view showed with a close callback (this action id) closes, returning data (e.g. a ListSelectedRowCollection). */
    public static void closeShown(FormView v, String actionId, Object returnData) {
        CloseCallBack cb = null;
        for (FormShowParameter p : v.getShownForms()) {
            if (p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                cb = p.getCloseCallBack();
            }
        }
        if (cb == null) {
            throw new IllegalStateException("no form with close callback " + actionId + " was shown on " + v);
        }
        fireClosed(v, cb, returnData);
    }

    static void fireClosed(FormView parent, CloseCallBack cb, Object returnData) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
        for (AbstractFormPlugin pl : parent.formPlugins()) {
            if (cb.getPlugin() == null || cb.getPlugin() == pl) {
                pl.closedCallBack(e);
            }
        }
    }

    // ---------------------------------------------------------------- F7, lists, entries, search

    /** A person opens the lookup list of a base-data field (row -1: header or current row). Returns the event with the
     *  filters the listeners set; unless cancelled the lookup list is recorded as shown. */
    public static BeforeF7SelectEvent f7(FormView v, String fieldKey, int row) {
        Control c = v.getControl(fieldKey);
        if (!(c instanceof BasedataEdit)) {
            throw new IllegalStateException(fieldKey + " is not a base-data field on " + v);
        }
        String entry = v.model.entryOf(fieldKey);
        if (entry != null && row >= 0) {
            v.model.setEntryCurrentRowIndex(entry, row);
        }
        ListShowParameter p = ShowFormHelper.createShowListForm(v.model.baseEntityOf(fieldKey), true);
        p.setMultiSelect(c instanceof MulBasedataEdit);
        IDataEntityProperty prop = v.model.getProperty(fieldKey);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, prop != null ? prop : property(fieldKey), p);
        for (BeforeF7SelectListener l : ((BasedataEdit) c).getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (!e.isCancel()) {
            v.showForm(p);
        }
        return e;
    }

    /** A person opens the lookup list of a list's filter field. */
    public static BeforeFilterF7SelectEvent filterF7(FormView v, String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(v, fieldName);
        for (AbstractFormPlugin pl : v.formPlugins()) {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).filterContainerBeforeF7Select(e);
            }
        }
        return e;
    }

    /** A person selects rows of a list (by primary key); the first gets the focus. */
    public static void selectRows(FormView v, Object... pks) {
        v.getSelectedRows().clear();
        for (Object pk : pks) {
            DynamicObject o = BusinessDataServiceHelper.loadSingle(pk, v.getEntityId());
            Object billNo = o == null ? null : o.get("billno");
            v.getSelectedRows().add(new ListSelectedRow(pk, billNo == null ? null : billNo.toString()));
        }
        v.setFocusRowPkId(pks.length == 0 ? null : pks[0]);
    }

    /** The list shows a bill (pk null: a new one): beforeShowBill, then the bill form is recorded as shown and returned. */
    public static FormShowParameter showBill(FormView list, Object pkId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(list.getEntityId());
        p.setPkId(pkId);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(list, p);
        for (AbstractFormPlugin pl : list.formPlugins()) {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).beforeShowBill(e);
            }
        }
        list.showForm(p);
        return p;
    }

    /** A person selects a row of an entry grid or card entry: it gets the focus and the row-selection listeners run. */
    public static void selectEntryRow(FormView v, String entryKey, int row) {
        EntryGrid grid = v.getControl(entryKey);
        int old = v.model.getEntryCurrentRowIndex(entryKey);
        v.model.setEntryCurrentRowIndex(entryKey, row);
        List<Integer> newRows = new ArrayList<>();
        newRows.add(row);
        List<Integer> oldRows = new ArrayList<>();
        oldRows.add(old);
        grid.selectRowsChanged(newRows, oldRows);
    }

    /** A person enters text in a search box. */
    public static void search(FormView v, String searchKey, String text) {
        Search s = v.getControl(searchKey);
        SearchEnterEvent e = new SearchEnterEvent(s, text);
        for (SearchEnterListener l : s.getEnterListeners()) {
            l.search(e);
        }
    }

    // ---------------------------------------------------------------- reports

    /** A person queries a report: verifyQuery, beforeQuery, the data plug-in's query, afterCreateColumn; the rows go to the
     *  report list control. Returns that control, or null when a plug-in refused the query. */
    public static ReportList queryReport(IFormView view) {
        FormView v = (FormView) view;
        ReportQueryParam param = new ReportQueryParam();
        List<String> fields = v.metaList("filters");
        if (fields.isEmpty()) {
            for (Object p : v.model.getDataEntity().getDataEntityType().getProperties()) {
                fields.add(((IDataEntityProperty) p).getName());
            }
        }
        for (String f : fields) {
            Object value = v.model.getValue(f);
            if (value instanceof Collection && ((Collection<?>) value).isEmpty()) {
                value = null;
            }
            String cmp = v.meta("comparetype." + f);
            param.getFilter().getFilterItems().add(new FilterItemInfo(f, value, cmp != null ? cmp : CompareTypeEnum.EQUAL.getId()));
        }
        for (AbstractFormPlugin pl : v.formPlugins()) {
            if (pl instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) pl).verifyQuery(param)) {
                return null;
            }
        }
        for (AbstractFormPlugin pl : v.formPlugins()) {
            if (pl instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) pl).beforeQuery(param);
            }
        }
        DataSet ds = v.reportDataPlugin.query(param, null);
        String[] names = ds.getRowMeta().getFieldNames();
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String c : v.metaList("columns")) {
            if (c.contains("(")) {
                ReportColumnGroup g = new ReportColumnGroup();
                for (String child : c.substring(c.indexOf('(') + 1, c.lastIndexOf(')')).split("\\|")) {
                    g.getChildren().add(new ReportColumn(child.trim()));
                }
                columns.add(g);
            } else {
                columns.add(new ReportColumn(c));
            }
        }
        if (columns.isEmpty()) {
            for (String n : names) {
                columns.add(new ReportColumn(n));
            }
        }
        CreateColumnEvent ce = new CreateColumnEvent(v, columns);
        for (AbstractFormPlugin pl : v.formPlugins()) {
            if (pl instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) pl).afterCreateColumn(ce);
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Row r : ds) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject(v.getFormId() + "_row");
            for (String n : names) {
                o.set(n, r.get(n));
            }
            rows.add(o);
        }
        ds.close();
        ReportList list = reportList(v);
        list.setData(columns, rows);
        return list;
    }

    private static ReportList reportList(FormView v) {
        for (String key : v.metaKeys("control.")) {
            if (v.getControl(key.substring(8)) instanceof ReportList) {
                return v.getControl(key.substring(8));
            }
        }
        throw new IllegalStateException("no ReportList control (control.<key>=ReportList) on " + v);
    }

    /** A person clicks a hyperlink cell of a report list row. */
    public static void hyperLinkClick(FormView v, String reportListKey, String fieldName, int rowIndex) {
        ReportList list = v.getControl(reportListKey);
        HyperLinkClickEvent e = new HyperLinkClickEvent(list, fieldName, rowIndex);
        for (HyperLinkClickListener l : list.getHyperLinkListeners()) {
            l.hyperLinkClick(e);
        }
    }

    /** A property object that only knows its name (for fields the data entity type does not know yet). */
    static IDataEntityProperty property(String name) {
        return (IDataEntityProperty) Proxy.newProxyInstance(IDataEntityProperty.class.getClassLoader(),
                new Class<?>[]{IDataEntityProperty.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getName":
                        case "toString":
                            return name;
                        case "hashCode":
                            return name.hashCode();
                        case "equals":
                            return proxy == args[0];
                        default:
                            Class<?> t = method.getReturnType();
                            return t == boolean.class ? Boolean.FALSE : t == int.class ? 0 : t == long.class ? 0L : null;
                    }
                });
    }
}
