/*
 * Drives the effective tax rate report form: it sets filter defaults, restricts organisation
 * choices, shapes columns and opens related pages. registerListener hooks the report list's
 * hyperlinks and the orgs F7 field, and both handlers depend on that wiring. The same permitted
 * tax organisation lookup for the current user is used in three places: the default org, the F7
 * list and an empty orgs filter at query time. The hidden sbbid column carries each row's
 * declaration id. The remarks operation and the org-name hyperlink both read it. A remark saved
 * through the modal triggers closedCallBack, which refreshes the list.
 */
package kd.taxc.itp.report.formplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

/**
 * 有效税率报表
 */
public class EffectiveTaxRateRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    // 未启用应纳税所得额调整时隐藏的列
    private static final List<String> FILEDS = Arrays.asList("dqsdsfy_snsjtz", "dqsdsfy_snhjtz",
            "dysdsfy_snsjtz", "dysdsfy_snhjtz");
    private static final String REPORTLISTAP = "reportlistap";
    /**
     * Report field holding the declaration id for each row; it is hidden from view but still read
     * from row data.
     */
    private static final String SBBID = "sbbid";
    private static final String ORGNAME = "orgname";
    /**
     * Action id attached to the remark modal's close callback and matched again in closedCallBack.
     */
    private static final String BTNOK = "btnok";
    private static final String ORGS = "orgs";

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations hyperLinkClick and beforeF7Select would never be called for
        // this form.
        ReportList reportList = this.getControl(REPORTLISTAP);
        reportList.addHyperClickListener(this);
        MulBasedataEdit orgsField = this.getControl(ORGS);
        orgsField.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        if ("remarks".equalsIgnoreCase(evt.getOperateKey())) {
            ReportList reportlist = getView().getControl(REPORTLISTAP);
            int[] rows = reportlist.getEntryState().getSelectedRows();
            IReportListModel model = reportlist.getReportModel();
            // An empty selection and a selection whose first index is 0 get the same error. Only
            // rows[0] is used afterwards, so selecting several rows remarks just the first.
            if (rows.length < 1 || rows[0] == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据备注。",
                        "EffectiveTaxRateRptPlugin_0", "taxc-itp-report", new Object[0]));
                return;
            }
            DynamicObject object = model.getRowData(rows[0]);
            Map<String, Object> customParams = new HashMap<>(4);
            // The declaration id and current remark are handed to the itp_draft_remark form
            // through custom parameters.
            customParams.put(SBBID, object.getString(SBBID));
            customParams.put("remarks", object.getString("remarks"));
            FormShowParameter param = new FormShowParameter();
            param.setCustomParams(customParams);
            param.setFormId("itp_draft_remark");
            param.setCaption(ResManager.loadKDString("备注", "EffectiveTaxRateRptPlugin_1",
                    "taxc-itp-report", new Object[0]));
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(new CloseCallBack(this, BTNOK));
            getView().showForm(param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (BTNOK.equals(evt.getActionId())) {
            ReportList reportlist = getView().getControl(REPORTLISTAP);
            // Reloading the list makes a remark edited in the modal show up in the report.
            reportlist.refresh();
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        List<FilterItemInfo> filterItemInfoList = queryParam.getFilter().getFilterItems();
        for (FilterItemInfo filterItemInfo : filterItemInfoList) {
            // Only an orgs filter item with a null value and compare type "67" is filled in. It is
            // filled with the user's permitted tax org ids, so leaving the field empty still
            // limits the query to those orgs. Filter items that already have a value are left
            // unchanged.
            if (ORGS.equalsIgnoreCase(filterItemInfo.getPropName()) && filterItemInfo.getValue() == null && "67".equalsIgnoreCase(filterItemInfo.getCompareType())) {
                // 查询当前用户有权限的税务组织
                List<Long> taxOrgIdsWithPerm = ItpTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
                filterItemInfo.setValue(taxOrgIdsWithPerm);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (ORGS.equalsIgnoreCase(name)) {
            // 查询当前用户有权限的税务组织
            List<Long> taxOrgIdsWithPerm = ItpTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
            // The F7 list allows several orgs and shows only the ones the user has permission for.
            formShowParameter.setMultiSelect(true);
            QFilter qFilter = new QFilter("id", "in", taxOrgIdsWithPerm);
            evt.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        //查询模式服务端字段 是否启用周期内应纳税所得额调整  showrtaadj
        boolean showAdj = (boolean) this.getModel().getValue("showrtaadj");
        //去掉申报表的id列
        event.getColumns().stream()
                .filter(m -> m instanceof ReportColumn && ((ReportColumn) m).getFieldKey().equals(SBBID))
                .forEach(m -> ((ReportColumn) m).setHide(true));
        if (!showAdj) {
            // Only direct children of top-level groups are visited; deeper nested groups are not.
            event.getColumns().stream().filter(m -> m instanceof ReportColumnGroup).forEach(abstractReportColumn -> {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) abstractReportColumn;
                List<AbstractReportColumn> children = reportColumnGroup.getChildren();
                for (AbstractReportColumn child : children) {
                    if (child instanceof ReportColumn) {
                        ReportColumn reportColumn = (ReportColumn) child;
                        String field = reportColumn.getFieldKey();
                        // setHide is called for every child. The four FILEDS keys are hidden, and
                        // any other child is explicitly set visible, for example "dqsdsfy_snsjtz"
                        // is hidden and any other key is shown.
                        reportColumn.setHide(FILEDS.contains(field));
                    }
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 属期止默认当前时间上个月首日
        this.getModel().setValue("skssqz", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)));
        long org = RequestContext.get().getOrgId();
        // 查询当前用户有权限的税务组织
        List<Long> allPermOrgs = ItpTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
        // The user's current org is preferred when permitted, otherwise the first permitted org is
        // used. If the user has no permitted orgs, orgs is left unset.
        if (!ObjectUtils.isEmpty(allPermOrgs)) {
            if (allPermOrgs.contains(org)) {
                this.getModel().setValue(ORGS, Collections.singletonList(org).toArray());
            } else {
                this.getModel().setValue(ORGS, Collections.singletonList(allPermOrgs.get(0)).toArray());
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Object taxSys = getModel().getValue("taxationsys");
        Date endDate = (Date) getModel().getValue("skssqz");
        Object accountSetType = getModel().getValue("accountsettype");
        // If tax system, end period or account set type is missing, the query is refused without a
        // message from this method.
        if (EmptyCheckUtils.isEmpty(taxSys) || EmptyCheckUtils.isEmpty(endDate) || EmptyCheckUtils.isEmpty(accountSetType))
            return false;
        return super.verifyQuery(queryParam);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The declaration is loaded on every hyperlink click, before the field name is checked, so
        // clicks on fields other than orgname also cause a load.
        DynamicObject rowData = ((ReportList) evt.getSource()).getReportModel().getRowData(evt.getRowIndex());
        // 申报表id
        DynamicObject declareMain = BusinessDataServiceHelper.loadSingle(rowData.get(SBBID), "tpo_declare_main_tsd");
        if (ORGNAME.equalsIgnoreCase(evt.getFieldName())) {
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("entryid", declareMain.getString("id"));
            customParams.put("billno", declareMain.getString("billno"));
            //组织id
            customParams.put("orgid", declareMain.getDynamicObject("org").getString("id"));
            //组织名称
            customParams.put(ORGNAME, declareMain.getDynamicObject("org").getString("name"));

            //所属期起
            Date skssqq = declareMain.getDate("skssqq");
            //所属期止
            Date skssqz = declareMain.getDate("skssqz");
            String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");

            customParams.put("skssqq", startDate);
            customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
            // The declaration page opens read-only with from set to "history". Its template page
            // is chosen below from templatetype.number.
            customParams.put("readonly", true);
            customParams.put("from", "history");
            customParams.put("modifytime", declareMain.getDate("modifytime"));
            String dataType = declareMain.getString("datatype");
            customParams.put("datatype", dataType);
            customParams.put("comment", declareMain.get("remarks"));
            customParams.put("papers_status", declareMain.get("billstatus"));
            //税制
            customParams.put("taxationsys", ((DynamicObject) declareMain.get("taxsystem")).getLong("id"));
            //账套类型
            customParams.put("zt_type", declareMain.getString("accountsettype"));
            //备注
            customParams.put("remarks", declareMain.getString("remarks"));
            String type = declareMain.getString("templatetype.number");
            FormShowParameter param = new FormShowParameter();
            TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
            param.setFormId(templateEnum.getDeclarePage());
            param.setCustomParams(customParams);
            // The page opens in a new main tab instead of a modal, so no close callback or refresh
            // follows.
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(param);
        }
    }
}
