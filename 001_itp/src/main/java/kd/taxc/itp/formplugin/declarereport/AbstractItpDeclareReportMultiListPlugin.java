/*
 * Base list plugin for multi-report declaration pages in the itp module. It limits and presets the
 * filter panel's organization to taxpayer organizations the user has permission for, and presets
 * the period range from the page's custom params. It checks the "checkjtd" and "deletejtd"
 * operations before they run. After "checkjtd", "newjtd" and "deletejtd" finish, it reports their
 * results through OperatorDialogUtils. The checks in beforeDoOperation decide whether the platform
 * runs an operation at all, and afterDoOperation only sees operations that were not cancelled.
 */
package kd.taxc.itp.formplugin.declarereport;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 多报表列表页面插件基类
 */
public abstract class AbstractItpDeclareReportMultiListPlugin extends AbstractDeclareReportMultiQueryListPlugin {


    /**
     * 过滤控件过滤条件
     * @param args
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The field name is matched case-insensitively. The F7 lookup for org.id is narrowed to
        // the ids returned by queryTaxcOrgIdByIsTaxpayerWithPerm by adding an "id in" condition to
        // the event's existing filters.
        if("org.id".equalsIgnoreCase(args.getFieldName())){
            List<Long> taxpayers = ItpTaxOrgCommonBusiness.queryTaxcOrgIdByIsTaxpayerWithPerm();
            QFilter orgFilter = new QFilter("id", "in", taxpayers);
            args.getQfilters().add(orgFilter);
        }
    }

    /**
     * 过滤控件初始化
     * @param args
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The custom params are read once and then consulted for every column in the loop below.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // 所有的过滤条件器：过滤器、查询方案、过滤面板中的视图
        FilterContainerInitEvent contInitEvent = args.getFilterContainerInitEvent();
        List<FilterColumn> filterColumnList = contInitEvent.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            // For the org.name column, the combo items are built from the permitted taxpayer orgs,
            // with the org id as the value and the org name as the caption.
            if ("org.name".equals(column.getFieldName())) {
                List<Long> idList = ItpTaxOrgCommonBusiness.queryTaxcOrgIdByIsTaxpayerWithPerm();
                // The organization of the current request is preferred as the default when the
                // permission list contains it.
                long orgId = RequestContext.get().getOrgId();
                List<DynamicObject> orgCol = ItpTaxOrgCommonBusiness.queryTaxcOrgByOrgIds(idList);

                List<ComboItem> comboItems = orgCol.stream().map(dyo -> {
                    ComboItem item = new ComboItem();
                    item.setValue(dyo.getString("id"));
                    item.setCaption(new LocaleString(dyo.getString("org.name")));
                    return item;
                }).collect(Collectors.toList());
                // The cast assumes the org.name column is always a CommonFilterColumn.
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                typeColumn.setComboItems(comboItems);
                // The default is chosen as follows: the current org if it is permitted, otherwise
                // the first permitted id, otherwise no default when the list is empty. For
                // example, with ids [7, 9] and request org 9, the default becomes "9".
                if (idList.contains(orgId)) {
                    typeColumn.setDefaultValue(String.valueOf(orgId));
                } else if (!CollectionUtils.isEmpty(idList)) {
                    typeColumn.setDefaultValue(String.valueOf(idList.get(0)));
                }

            }

            // This check runs after the block above, so an "orgid" custom param overrides the
            // default org just chosen. Columns that fail this condition fall into the else branch,
            // and only the skssqq column is changed there.
            Object org = customParams.get("orgid");
            if(org != null && column.getFieldName().equals("org.name") && column instanceof CommonFilterColumn) {
                column.setDefaultValue(org.toString());
            }else{
                // The custom params are cast to String. The range default is set only when both
                // skssqq and skssqz parse to dates. It is then applied as a two-value [start, end]
                // default on the skssqq column.
                Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
                Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
                if(null != skssqq && null != skssqz && column.getFieldName().equals("skssqq")){
                    column.setDefaultValues(new Object[]{DateUtils.format(skssqq),DateUtils.format(skssqz)});
                }
            }
        }
    }

    /**
     * 重写beforeDoOperation方法
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent's checks run first. The source is then tested as a Donothing operation before
        // its key is read.
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        if (args.getSource() instanceof Donothing && StringUtil.equalsIgnoreCase("checkjtd", ((Donothing) args.getSource()).getOperateKey())) {
            // For checkjtd, selecting more than one row cancels the operation. Selecting none or
            // one row lets it proceed.
            if (ObjectUtils.isNotEmpty(selectedRows) && selectedRows.size() > 1) {
                args.setCancel(true);
                // 请选择一条数据。
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "AbstractItpDeclareReportMultiListPlugin_0", "taxc-itp", new Object[0]));
            }
        } else if (args.getSource() instanceof Donothing && StringUtil.equalsIgnoreCase("deletejtd", ((Donothing) args.getSource()).getOperateKey())) {
            // For deletejtd, the selected rows' bill numbers are matched against the entitynumber
            // field of itp_proviston_taxes rows. The errors are kept in a map keyed by that
            // number, so each number produces at most one message.
            Map<String, String> showErrorMap = new HashMap<>(12);
            Set<String> notStatusA = new HashSet<>();
            Set<String> statusA = new HashSet<>();
            List<String> entityNumberList = selectedRows.stream().map(o -> o.getBillNo()).collect(Collectors.toList());
            QFilter billNoQ = new QFilter("entitynumber", "in", entityNumberList);
            DynamicObjectCollection jtdCollection = QueryServiceHelper.query("itp_proviston_taxes", "billno,billstatus,entitynumber", new QFilter[]{billNoQ});
            // A number can have several bill rows, so it can land in both sets when its rows have
            // mixed statuses.
            for (DynamicObject jtdRow : jtdCollection) {
                String entityNumber = jtdRow.getString("entitynumber");
                if (StringUtil.equalsIgnoreCase(jtdRow.getString("billstatus"), "A")) {
                    statusA.add(entityNumber);
                } else {
                    notStatusA.add(entityNumber);
                    showErrorMap.put(entityNumber, String.format(ResManager.loadKDString("%s：只有暂存的全部计提单可以删除。", "AbstractItpDeclareReportMultiListPlugin_1",
                            "taxc-itp", new Object[0]), entityNumber));
                }
            }
            // A number that has any row outside status "A" is dropped from statusA. For example,
            // A1 with rows in status "A" and "B" ends only in notStatusA and gets the "只有暂存"
            // error, while A2 with only "A" rows passes.
            statusA.removeIf(s -> notStatusA.contains(s));
            // Selected numbers with no bill row at all appear in neither set. For example, A3 with
            // no rows gets the "未生成计提单" message.
            List<String> noPassDraftList = entityNumberList.stream().filter(o -> !statusA.contains(o)).filter(o -> !notStatusA.contains(o)).collect(Collectors.toList());
            noPassDraftList.stream().forEach(number -> {
                showErrorMap.put(number, String.format(ResManager.loadKDString("%s：当前数据未生成计提单。", "AbstractItpDeclareReportMultiListPlugin_2", "taxc-itp", new Object[0]), number));
            });
            // One error is shown as a notification, and several are listed in a modal
            // bos_operationresult form. In both cases the delete is cancelled, so a partly valid
            // selection deletes nothing.
            if (ObjectUtils.isNotEmpty(showErrorMap)) {
                if (showErrorMap.size() == 1) {
                    getView().showErrorNotification(showErrorMap.entrySet().stream().findFirst().get().getValue());
                }
                else{
                    List<String> errorMsg = new ArrayList<>(12);
                    showErrorMap.entrySet().stream().forEach(row -> {
                        errorMsg.add(row.getValue());
                    });
                    FormShowParameter parameters = new FormShowParameter();
                    parameters.getOpenStyle().setShowType(ShowType.Modal);
                    parameters.setFormId("bos_operationresult");
                    parameters.setShowTitle(false);
                    parameters.setCustomParam("operateName", "");
                    //删除计提单
                    parameters.setCustomParam("title", ResManager.loadKDString("删除计提单", "AbstractItpDeclareReportMultiListPlugin_11", "taxc-itp", new Object[0]));
                    parameters.setCustomParam("errorMsg", errorMsg);
                    getView().showForm(parameters);

                }
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Results are reported here only for the three operations named below. Other keys do nothing
     * beyond the parent's handling.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if (StringUtil.equalsIgnoreCase(operateKey, "checkjtd")) {
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            // The billNos map holds the primary keys and bill numbers of the bills the operation
            // handled. The successful primary keys come separately from getSuccessPkIds.
            Map<Object, String> billNosMap = evt.getOperationResult().getBillNos();
            Collection<String> billNos = billNosMap.values();
            List<String> resultbillNos = new ArrayList<>(billNos);
            List<Object> ids = evt.getOperationResult().getSuccessPkIds();
            String operateName = ResManager.loadKDString("查看计提单", "AbstractItpDeclareReportMultiListPlugin_4", "taxc-itp", new Object[0]);
            // When at least one primary key succeeded, only the first one is loaded. Its org,
            // taxsystem and billno are passed to the list page opened by openProvistonBillPage.
            if (ObjectUtils.isNotEmpty(ids)) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0), entityId, "billno,org.id ,taxsystem.id,templatetype");
                openProvistonBillPage(dynamicObject.getString("org.id"), dynamicObject.getString("taxsystem.id"), dynamicObject.getString("billno"));
                // 流程标识
                String templatetype = dynamicObject.getString("templatetype.number");
                // 报表key
                String billEntity = dynamicObject.getDataEntityType().getName();
                // A log entry is written only when the result carries a bill number, and it names
                // the first one.
                if (resultbillNos.size() > 0) {
                    //编号:%s查看计提单成功。
                    String operateDescription = String.format(ResManager.loadKDString("编号:%s查看计提单成功。", "AbstractItpDeclareReportMultiListPlugin_5", "taxc-itp", new Object[0]), resultbillNos.get(0));
                    OperatorDialogUtils.operateDialog(templatetype, billEntity, operateName, operateDescription);
                }
            } else if (resultbillNos.size() > 0) {
                //编号:%s查看计提单失败。
                String operateDescription = String.format(ResManager.loadKDString("编号:%s查看计提单失败。", "AbstractItpDeclareReportMultiListPlugin_6", "taxc-itp", new Object[0]), resultbillNos.get(0));
                OperatorDialogUtils.operateDialog(this.getTemplateTypeList().get(0), entityId, operateName, operateDescription);
            }
        } else if (StringUtil.equalsIgnoreCase(operateKey, "newjtd")) {
            // 计提单
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            OperationResult operationResult = evt.getOperationResult();
            // 成功的数据记录
            StringBuilder successMessage = new StringBuilder();
            // 失败的数据记录
            StringBuilder failMessage = new StringBuilder();
            // getLogResultMessage fills the two builders with space-separated bill numbers, split
            // by success.
            getLogResultMessage(operationResult, successMessage, failMessage);

            // 生成计提单
            String operateName = ResManager.loadKDString("生成计提单", "AbstractItpDeclareReportMultiListPlugin_7", "taxc-itp", new Object[0]);
            StringBuilder resultMessage = new StringBuilder();
            // The failure text is appended before the success text, so a mixed result produces one
            // string holding both parts.
            if (failMessage.length() > 0) {
                //编号：%s生成计提单失败。
                resultMessage.append(String.format(ResManager.loadKDString("编号：%s生成计提单失败。", "AbstractItpDeclareReportMultiListPlugin_8",
                        "taxc-itp", new Object[0]), failMessage));
            }
            if (successMessage.length() > 0) {
                //编号: %s生成计提单成功。
                resultMessage.append(String.format(ResManager.loadKDString("编号: %s生成计提单成功。", "AbstractItpDeclareReportMultiListPlugin_9",
                        "taxc-itp", new Object[0]), successMessage));
            }

            // The key test repeats the outer branch condition. The success toast therefore depends
            // only on every counted bill being among the successful keys. A partial success shows
            // no toast but is still logged below.
            if (StringUtil.equalsIgnoreCase(operateKey, "newjtd")
                    && operationResult.getBillCount() == operationResult.getSuccessPkIds().size()) {
                //生成计提单成功。
                getView().showSuccessNotification(ResManager.loadKDString("生成计提单成功。", "AbstractItpDeclareReportMultiListPlugin_10", "taxc-itp", new Object[0]));
            }

            // The log is written even when resultMessage is empty. The list is then refreshed so
            // that it shows the bills' new state.
            OperatorDialogUtils.operateDialog(getTemplateTypeList().get(0), entityId, operateName, resultMessage.toString());
            // 刷新列表数据
            getView().invokeOperation("refresh");
        } else if (StringUtil.equalsIgnoreCase(operateKey, "deletejtd")) {
            // 计提单
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            // 删除计提单
            String operateName = ResManager.loadKDString("删除计提单", "AbstractItpDeclareReportMultiListPlugin_11", "taxc-itp", new Object[0]);
            OperationResult operationResult = evt.getOperationResult();
            // 成功的数据记录
            StringBuilder successMessage = new StringBuilder();
            // 失败的数据记录
            StringBuilder failMessage = new StringBuilder();
            // This is the same success and failure split as for newjtd, applied to the delete
            // result.
            getLogResultMessage(operationResult, successMessage, failMessage);

            StringBuilder resultMessage = new StringBuilder();
            if (failMessage.length() > 0) {
                //编号：%s删除计提单失败。
                resultMessage.append(String.format(ResManager.loadKDString("编号：%s删除计提单失败。", "AbstractItpDeclareReportMultiListPlugin_12",
                        "taxc-itp", new Object[0]), failMessage));
            }
            if (successMessage.length() > 0) {
                //编号: %s删除计提单成功。
                resultMessage.append(String.format(ResManager.loadKDString("编号: %s删除计提单成功。", "AbstractItpDeclareReportMultiListPlugin_13",
                        "taxc-itp", new Object[0]), successMessage));
            }

            // As in the newjtd branch, the toast appears only when the successful key count equals
            // the bill count.
            if (StringUtil.equalsIgnoreCase(operateKey, "deletejtd")
                    && operationResult.getBillCount() == operationResult.getSuccessPkIds().size()) {
                //删除计提单成功。
                getView().showSuccessNotification(ResManager.loadKDString("删除计提单成功。", "AbstractItpDeclareReportMultiListPlugin_14",
                        "taxc-itp", new Object[0]));
            }

            // The log entry uses the first template type and the operation's entity id, and the
            // list is refreshed afterwards.
            OperatorDialogUtils.operateDialog(getTemplateTypeList().get(0), entityId, operateName, resultMessage.toString());
            // 刷新列表数据
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 获取通用的日志消息
     *
     * @param operationResult 操作结果
     * @param successMessage 成功消息
     * @param failMessage 失败消息
     */
    private void getLogResultMessage(OperationResult operationResult, StringBuilder successMessage, StringBuilder failMessage) {
        // Each map key is turned into a Long through toString before the lookup, so it matches
        // only when the success ids are held as Long values. A non-numeric key would throw
        // NumberFormatException.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        Map<Object, String> billNos = operationResult.getBillNos();
        Set<Map.Entry<Object, String>> entries = billNos.entrySet();
        Iterator<Map.Entry<Object, String>> entryIterator = entries.iterator();
        // Entries are visited in the map's own order. For example, {101:"B1", 102:"B2", 103:"B3"}
        // with success ids [101, 103] gives a success string of "B1 B3" and a failure string of
        // "B2".
        while (entryIterator.hasNext()) {
            Map.Entry<Object, String> entry = entryIterator.next();
            if (successPkIds.contains(Long.valueOf(entry.getKey().toString()))) {
                if (successMessage.length() > 0) {
                    successMessage.append(" ");
                }
                successMessage.append(entry.getValue());
            } else {
                if (failMessage.length() > 0) {
                    failMessage.append(" ");
                }
                failMessage.append(entry.getValue());
            }
        }
    }

    /**
     * This opens the itp_proviston_taxes list in a new main tab. The loaded bill's number is
     * passed as "entitynumber", which is the same field that deletejtd matches against the
     * selected rows.
     */
    private void openProvistonBillPage(String orgId, String taxsystem, String draftBillNo) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType( ShowType.MainNewTabPage);
        Map<String, Object> hashMap = Maps.newHashMap();
        // These values reach the opened list only as custom params, and that page decides how to
        // use them. The taxtype.number value is fixed rather than taken from the loaded bill.
        hashMap.put("isFromDraft", "true");
        hashMap.put("entitynumber", draftBillNo);
        hashMap.put("orgId", orgId);
        hashMap.put("taxsystem", taxsystem);
        hashMap.put("taxtype.number", "003");
        listShowParameter.setCustomParams(hashMap);
        getView().showForm(listShowParameter);
    }
}
