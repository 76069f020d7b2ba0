// Stand-in for the tax base library kd.taxc.bdtaxr: editor of a multi-sheet declare report (org, period, number on the
// header; the report itself is not laid out here). It keeps org and period in the page cache ("orgid", "skssqq",
// "skssqz"), builds the declare request for the period (handed to setRequestModel, kept as JSON under "declarerequest"),
// opens the report page of the request inside the editor (tpo_declare_report, TaxDeclarePlugin; "declarepageid") and
// hands its shown cells back as the client's calculation result (page cache "showData", clientCallBackMethod),
// saves it through the declare-data helper (header) and the declare save handler (cell values), and moves the bill status on submit/audit/unaudit.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.host.FormHost;
import kd.bos.form.host.FormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.DeclareReportSaveFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;

public abstract class AbstractDeclareReportMultiPlugin extends AbstractFormPlugin {
    protected static final String REQUEST_CACHE = "declarerequest";
    /** The report page (TaxDeclarePlugin) opened inside the editor. */
    private static final String REPORT_PAGE = "tpo_declare_report";

    public abstract String getTemplateType();

    protected abstract String[] getTaxLimits();

    protected abstract String getModelNumber();

    public abstract String getTaxType();

    public void init() {
    }

    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        initStartAndEndDate(Boolean.TRUE);
    }

    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return customParams;
    }

    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        return requestModel;
    }

    protected Map<String, String> getBizParams() {
        return new HashMap<>();
    }

    /** Extra conditions that pick this editor's declare main among those of the org and period. */
    protected QFilter getDeclareMainQueryParams() {
        return null;
    }

    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        boolean valid = startDate != null && endDate != null && !startDate.after(endDate);
        if (!valid && Boolean.TRUE.equals(needMsg)) {
            getView().showTipNotification("所属期起止不正确。");
        }
        return valid;
    }

    protected boolean checkArgsBeforeOpenInnerPage() {
        return true;
    }

    protected boolean beforeClickCheckStatus(String operateKey) {
        if (isEmpty(getPageCache().get("orgid"))) {
            getView().showTipNotification("请先选择税务组织。");
            return false;
        }
        return true;
    }

    protected boolean beforeCilckCheck() {
        if (queryDeclareMain() == null) {
            getView().showErrorNotification("申报表未生成或已被删除, 请重新生成。");
            return false;
        }
        return true;
    }

    protected void setExtendsControlsByBillstatus(String billstatus) {
    }

    protected void setExtendControllsStatus(String operationType) {
    }

    public void enableSubmitBtn() {
        getView().setEnable(Boolean.TRUE, new String[]{"submit"});
    }

    protected void doAfterSuccessSave() {
    }

    protected String getUniKey() {
        return getPageCache().get("orgid") + "_" + getPageCache().get("skssqq") + "_" + getPageCache().get("skssqz") + "_" + getTemplateType();
    }

    protected boolean viewDialog() {
        return false;
    }

    /** Called back with the report's cell values (cell key -> value) of a sheet. */
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
    }

    protected String getMainTable() {
        return MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable();
    }

    /** Page cache of the report page opened inside this editor ("declarepageid"), else this editor's own. */
    protected IPageCache getChildPageCache() {
        String pageId = getPageCache().get("declarepageid");
        IFormView child = pageId == null ? null : getView().getView(pageId);
        return child == null ? getPageCache() : child.getPageCache();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgid") != null ? customParams.get("orgid") : customParams.get("org");
        String orgId = String.valueOf(org != null ? org : RequestContext.get().getOrgId());
        getPageCache().put("orgid", orgId);
        if (orgId.matches("\\d+")) {
            // the opening org is data, not a change: set without change events (base data loaded by its base entity)
            IDataEntityProperty orgProp = getModel().getProperty("org");
            getModel().getDataEntity().set("org", orgProp instanceof BasedataProp
                    ? BusinessDataServiceHelper.loadSingle(Long.valueOf(orgId), ((BasedataProp) orgProp).getBaseEntityId()) : Long.valueOf(orgId));
        }
        initPeriod(getModel(), getPageCache(), orgId, customParams);
        Date start = parse(customParams.get("skssqq"));
        Date end = parse(customParams.get("skssqz"));
        if (start != null && end != null) {
            setPeriod(start, end);
        }
        init();
        if (customParams.get("billno") != null) {
            paraCustomParams(customParams);
        }
        start = parse(getPageCache().get("skssqq"));
        end = parse(getPageCache().get("skssqz"));
        loadData(start, end, false, queryDeclareMain() == null);
    }

    /** Sets the header period to the current (or, with lastPeriod, the previous) period of the first tax limit. */
    protected void initStartAndEndDate(Boolean lastPeriod) {
        String[] limits = getTaxLimits();
        String period = limits != null && limits.length > 0 ? limits[0] : "month";
        int months = "year".equals(period) ? 12 : "season".equals(period) ? 3 : 1;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / months * months);
        if (Boolean.TRUE.equals(lastPeriod)) {
            c.add(Calendar.MONTH, -months);
        }
        Date start = c.getTime();
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, -1);
        setPeriod(start, c.getTime());
    }

    /** Shows the declare of the period: "add"/"edit" for a new one (refresh = fetch its data), else "query". */
    protected void loadData(Date startDate, Date endDate, boolean changed, boolean refresh) {
        getPageCache().put("dateChanged", String.valueOf(changed));
        openDeclare(startDate, endDate, refresh, refresh ? "edit" : "query", refresh ? "add" : "query");
    }

    /** Reopens the declare of the current period with the given operation and custom event. */
    protected void operationSbb(String operation, Boolean refresh, String customEvent) {
        openDeclare(parse(getPageCache().get("skssqq")), parse(getPageCache().get("skssqz")), Boolean.TRUE.equals(refresh), operation, customEvent);
    }

    private void openDeclare(Date startDate, Date endDate, boolean refresh, String operation, String customEvent) {
        if (!Boolean.TRUE.equals(isValidDates(startDate, endDate, Boolean.TRUE)) || !checkArgsBeforeOpenInnerPage()) {
            return;
        }
        setPeriod(startDate, endDate);
        DynamicObject main = queryDeclareMain();
        DeclareRequestModel request = buildRequest(main, refresh, operation, customEvent);
        getPageCache().put(REQUEST_CACHE, JSON.toJSONString(request));
        String status = main == null ? "new" : main.getString("billstatus");
        setExtendsControlsByBillstatus(status);
        setExtendControllsStatus(operation);
        IFormView report = openReportPage(request);
        String shown = report.getPageCache().get("showData");
        getPageCache().put("showData", shown);
        clientCallBackMethod(cells(shown), "0");
    }

    /** The report page's shown cells (JSON of cell key -> value), values as text. */
    private static Map<String, String> cells(String shown) {
        Map<String, String> cells = new HashMap<>();
        if (!isEmpty(shown)) {
            Map<?, ?> shownCells = JSON.parseObject(shown, Map.class);
            for (Map.Entry<?, ?> cell : shownCells.entrySet()) {
                cells.put(String.valueOf(cell.getKey()), cell.getValue() == null ? null : String.valueOf(cell.getValue()));
            }
        }
        return cells;
    }

    /** (Re)opens the report page of the request inside this editor ("declarepageid"); the old one is closed. */
    private IFormView openReportPage(DeclareRequestModel request) {
        String oldPageId = getPageCache().get("declarepageid");
        IFormView old = oldPageId == null ? null : getView().getView(oldPageId);
        if (old != null) {
            old.close();
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(REPORT_PAGE);
        p.setCustomParams(new HashMap<>());
        p.getCustomParams().put(REQUEST_CACHE, JSON.toJSONString(request));
        FormView report = FormHost.open(p, getView());
        getPageCache().put("declarepageid", report.getPageId());
        return report;
    }

    private DeclareRequestModel buildRequest(DynamicObject main, boolean refresh, String operation, String customEvent) {
        DeclareRequestModel request = new DeclareRequestModel();
        if (main != null) {
            request.setId(main.getLong("id"));
        }
        String orgId = getPageCache().get("orgid");
        request.setOrgId(orgId != null && orgId.matches("\\d+") ? Long.valueOf(orgId) : null);
        request.setSkssqq(getPageCache().get("skssqq"));
        request.setSkssqz(getPageCache().get("skssqz"));
        request.setTemplateType(getTemplateType());
        request.setModelId(getModelNumber());
        request.setRefresh(refresh);
        request.setOperation(operation);
        request.setCustomEvent(customEvent);
        request.setUniKey(getUniKey());
        request.setBillNo(getPageCache().get("number"));
        request.setBusinessMap(new HashMap<>());
        request.setExtendParams(new HashMap<>());
        return setRequestModel(request);
    }

    /** Saves the declare of the current period: header data, plus the cell values of the opened request and the report's shown data. */
    public void save() {
        DynamicObject main = queryDeclareMain();
        DeclareRequestModel request = buildRequest(main, false, "edit", "save");
        String cached = getPageCache().get(REQUEST_CACHE);
        DeclareRequestModel shownRequest = isEmpty(cached) ? null : JSON.parseObject(cached, DeclareRequestModel.class);
        if (shownRequest != null && shownRequest.getBusinessMap() != null) {
            for (Map.Entry<String, String> e : shownRequest.getBusinessMap().entrySet()) {
                if (e.getKey() != null && e.getKey().contains("#")) {
                    request.getBusinessMap().put(e.getKey(), e.getValue());
                }
            }
        }
        request.getBusinessMap().putAll(cells(getChildPageCache().get("showData")));
        TaxResult<Map> result = MultiDeclareReportDataServiceHelper.create(JSON.toJSONString(request));
        if (result != null && result.isSuccess()) {
            Object id = result.getData() == null ? null : result.getData().get("id");
            DeclareReportSaveService cellSave = DeclareReportSaveFactory.createHandler(getTemplateType());
            if (id != null && cellSave != null) {
                request.setId(Long.valueOf(id.toString()));
                Map<String, String> cells = new HashMap<>();
                for (Map.Entry<String, String> e : request.getBusinessMap().entrySet()) {
                    if (e.getKey().contains("#")) {
                        cells.put(e.getKey(), e.getValue());
                    }
                }
                cellSave.saveTeeData(request, cells);
            }
            doAfterSuccessSave();
            enableSubmitBtn();
            getView().showSuccessNotification("保存成功。");
        } else {
            getView().showErrorNotification(result == null ? "保存失败。" : result.getMessage());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof FormOperate && !beforeClickCheckStatus(((FormOperate) args.getSource()).getOperateKey())) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if ("save".equals(key)) {
            if (Boolean.TRUE.equals(isValidDates(parse(getModel().getValue("skssqq")), parse(getModel().getValue("skssqz")), Boolean.TRUE))) {
                save();
            }
        } else if ("edit".equals(key)) {
            operationSbb("edit", Boolean.FALSE, "edit");
        } else if ("recalc".equals(key)) {
            getView().showConfirm("重新计算将按当前取数规则重新取数，是否继续？", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("recalc", this));
        } else if ("submit".equals(key)) {
            changeStatus("B");
        } else if ("unsubmit".equals(key) || "unaudit".equals(key)) {
            changeStatus("A");
        } else if ("audit".equals(key)) {
            changeStatus("C");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            operationSbb("edit", Boolean.TRUE, "recalc");
        }
    }

    private void changeStatus(String status) {
        DynamicObject main = queryDeclareMain();
        if (main == null) {
            getView().showErrorNotification("申报表未生成或已被删除, 请重新生成。");
            return;
        }
        main.set("billstatus", status);
        SaveServiceHelper.save(new DynamicObject[]{main});
        getPageCache().put("papers_status", status);
        setExtendsControlsByBillstatus(status);
    }

    /** The declare main of the org, period and template type (plus getDeclareMainQueryParams), or null. */
    protected DynamicObject queryDeclareMain() {
        String orgId = getPageCache().get("orgid");
        Date start = parse(getPageCache().get("skssqq"));
        Date end = parse(getPageCache().get("skssqz"));
        if (isEmpty(orgId) || !orgId.matches("\\d+") || start == null || end == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", Long.valueOf(orgId)));
        filters.add(new QFilter("skssqq", "=", start));
        filters.add(new QFilter("skssqz", "=", end));
        filters.add(new QFilter("templatetype", "=", getTemplateType()));
        QFilter extra = getDeclareMainQueryParams();
        if (extra != null) {
            filters.add(extra);
        }
        return BusinessDataServiceHelper.loadSingle(getMainTable(), "id,billno,billstatus", filters.toArray(new QFilter[0]));
    }

    private void setPeriod(Date start, Date end) {
        getModel().setValue("skssqq", start);
        getModel().setValue("skssqz", end);
        getPageCache().put("skssqq", format(start));
        getPageCache().put("skssqz", format(end));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty() || "null".equals(s);
    }

    private static String format(Date d) {
        return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    private static Date parse(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value == null || value.toString().length() < 10) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString().substring(0, 10));
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}
