/*
 * List plugin for the "itp_jtthan_accessconfig" rules that steers how rules are created, enabled
 * and attached to sharing plans. When a new-share, new-private or copy button is clicked, the
 * button key and, for a copy, the source row's org are put in the page cache; beforeShowBill reads
 * them back to pass an org and a rule type to the bill form it opens. Enabling is refused when two
 * enabled private rules would share an org and access project. After the sharing operation
 * succeeds, a sharing plan list opens, and closedCallBack adds the selected rules to the chosen
 * plans and saves them.
 */
package kd.taxc.itp.formplugin.accessconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ItpJtThanAccessconfigListPlugin extends AbstractListPlugin {

    /**
     * Toolbar item keys for new shared rule, new private rule and copy; TBL_COPY is also the page
     * cache key that holds the copied row's org id.
     */
    private static final String TBL_SHARE = "tblshare";
    private static final String TBL_PRIUSE = "tblpriuse";
    private static final String TBL_COPY = "tblcopy";

    /**
     * Item keys checked in beforeItemClick; the operation key checked in afterDoOperation is the
     * underscored SPECIFIED_SHARING, not this one.
     */
    private static final String SPECIFIEDSHARING = "specifiedsharing";
    private static final String TBLENABLE = "tblenable";

    private static final String SPECIFIED_SHARING = "specified_sharing";

    /**
     * Value of the "ruletype" field for shareable rules; "private" marks rules for one org's own
     * use.
     */
    private static final String PUBLIC = "public";

    /**
     * Page cache key holding the last clicked new/copy button until beforeShowBill uses and clears
     * it.
     */
    private static final String NEW_TYPE = "newtype";

    /**
     * Compared with the "enable" field and stored as a marker in the page cache.
     */
    private static final String ONE = "1";



    /**
     * Presets the common "taxationsys.name" filter to the id of the taxation system numbered by
     * TaxationsysMappingEnum.CHN, only when that record is found and has a non-empty name;
     * otherwise the column keeps its own defaults.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            if ("taxationsys.name".equals(column.getFieldName())) {
                DynamicObject dynamicObject = ItpTaxationsysCommonBusiness.querySingleTaxAtionsysByNum(TaxationsysMappingEnum.CHN.getNumber());
                if (!ObjectUtils.isEmpty(dynamicObject) && StringUtils.isNotEmpty(dynamicObject.getString("name"))) {
                    column.setDefaultValues(new Object[]{dynamicObject.getString("id")});
                }
            }
        }
    }

    /**
     * Runs when a bill form is about to open. A non-null cached button key means the form was
     * opened by one of the new/copy buttons; any other open takes the last branch and only copies
     * the focused row's rule type.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        //判断组织权限
        String newtype = this.getPageCache().get(NEW_TYPE);
        String oid = null;
        if (newtype != null) {
            if (TBL_SHARE.equalsIgnoreCase(newtype) || TBL_PRIUSE.equalsIgnoreCase(newtype)) {
                // Stores "1" under the button's own key in the page cache.
                this.getPageCache().put(newtype, ONE);
                List<Object> orgid = this.getControlFilters().getFilter("org.id");
                // The org is taken from the list's "org.id" filter only when exactly one non-blank
                // value is chosen; with zero or several orgs the form gets a null org.
                oid = orgid != null && orgid.size() == 1 && !"".equalsIgnoreCase(orgid.get(0).toString()) ? String.valueOf(orgid.get(0)) : null;
            } else if (TBL_COPY.equalsIgnoreCase(newtype)) {
                // Set in beforeItemClick only when exactly one row was selected for copy, so with
                // no or several selected rows this stays as whatever was cached before.
                oid = this.getPageCache().get(TBL_COPY);
            }
            if (oid != null) {
                // The org is kept only if it is among the tax orgs the current user has permission
                // on; otherwise the form gets a null org plus the "setnull" flag.
                List<Long> taxOrgList = ItpTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
                if (!taxOrgList.contains(Long.parseLong(oid))) {
                    oid = null;
                    e.getParameter().setCustomParam("setnull", true);
                }
            }
            e.getParameter().setCustomParam("orgid", oid);
            // Clearing the key keeps a later bill open, such as opening an existing row, from
            // being treated as a new or copy action.
            this.getPageCache().put(NEW_TYPE, null);
        }
        if (newtype != null){
            // New shared rules are always public; copies take the source row's type; a new private
            // rule gets no ruletype param here.
            if (newtype.equalsIgnoreCase(TBL_SHARE)){
                e.getParameter().getCustomParams().put("ruletype",PUBLIC);
            }else if (newtype.equalsIgnoreCase(TBL_COPY)){
                setRuleType(e);
            }
        }else {
            setRuleType(e);
        }

    }

    /**
     * Passes the ruletype of the selected row whose id equals the list's focused row; if the
     * focused row is not among the selected rows, no ruletype is set.
     */
    private void setRuleType(BeforeShowBillFormEvent e) {
        DynamicObject[] selectRowsDetails = getSelectRowsDetail();
        if (!ObjectUtils.isEmpty(selectRowsDetails)) {
            Long focusRowPkId = (Long) this.getFocusRowPkId();
            for (DynamicObject selectRowsDetail : selectRowsDetails) {
                if (selectRowsDetail.getLong("id") ==  focusRowPkId) {
                    String ruletype = selectRowsDetail.getString("ruletype");
                    e.getParameter().getCustomParams().put("ruletype",ruletype);
                }
            }
        }
    }

    /**
     * Validates toolbar clicks before their operations run; setting cancel on the event stops the
     * operation.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equalsIgnoreCase(itemKey, TBL_SHARE) || StringUtils.equalsIgnoreCase(itemKey, TBL_PRIUSE) || StringUtils.equalsIgnoreCase(itemKey, TBL_COPY)) {
            this.getPageCache().put(NEW_TYPE, itemKey);
            // Records the source org only for a single-row copy; it is read back in beforeShowBill
            // as the org to check.
            if (StringUtils.equalsIgnoreCase(itemKey, TBL_COPY) && this.getSelectRowsDetail() != null && this.getSelectRowsDetail().length == 1) {
                this.getPageCache().put(TBL_COPY, String.valueOf(this.getSelectRowsDetail()[0].get("org.id")));
            }
        } else if (StringUtils.equalsIgnoreCase(itemKey, SPECIFIEDSHARING)) {
            if (this.getSelectedRows().isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AccessconfigItpListPlugin_0", "taxc-itp-formplugin"));
                evt.setCancel(true);
                return;
            }
            DynamicObject[] dynamicObjects = getSelectRowsDetail();
            // Every selected row is checked; a disabled row or a non-public row each shows its tip
            // and cancels the click.
            Arrays.stream(dynamicObjects).forEach(selectedRow ->{
                if (!StringUtils.equalsIgnoreCase(selectedRow.getString("enable"), ONE)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有可用的数据才能指定共享方案，请重新选择。", "AccessconfigItpListPlugin_1", "taxc-itp-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                if (!StringUtils.equalsIgnoreCase(selectedRow.getString("ruletype"),PUBLIC)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有可分配规则才能指定共享方案，请重新选择。", "AccessconfigItpListPlugin_2", "taxc-itp-formplugin"));
                    evt.setCancel(true);
                }
            });
        }else if (StringUtil.equalsIgnoreCase(itemKey, TBLENABLE)){
            //组织和取数项目均相同的自用规则不允许同时启用多条
            DynamicObject[] selectedRows = getSelectRowsDetail();
            Set<Long> privateSet = new HashSet<>();
            Set<Long> orgSet = new HashSet<>();
            Set<Long> accessprojectSet = new HashSet<>();
            Set<String> privatePairs = new HashSet<>();
            for (DynamicObject o : selectedRows) {
                if (StringUtil.equalsIgnoreCase(o.getString("ruletype"),"private")){
                    privateSet.add(o.getLong("id"));
                    orgSet.add(o.getLong("org.id"));
                    accessprojectSet.add(o.getLong("accessproject.id"));
                    privatePairs.add(o.getLong("org.id") + "_" + o.getLong("accessproject.id"));
                }
            }
            if (!privateSet.isEmpty()){
                // Once any private rule is selected, the ids, orgs and projects of all selected
                // rows, public ones included, are added, so the queries below cover the whole
                // selection.
                Arrays.stream(selectedRows).forEach(selectedRow ->{
                    privateSet.add(selectedRow.getLong("id"));
                    orgSet.add(selectedRow.getLong("org.id"));
                    accessprojectSet.add(selectedRow.getLong("accessproject.id"));
                });
                QFilter status = new QFilter("enable", "=", Boolean.TRUE);
                QFilter ruletype = new QFilter("ruletype", "=", "private");
                // The in-filters on org and access project match any combination of the two sets,
                // so the second query's result is narrowed afterwards by exact pairs.
                QFilter noInid = new QFilter("id", "not in",privateSet.toArray());
                QFilter org = new QFilter("org", "in",orgSet.toArray());
                QFilter accessproject = new QFilter("accessproject", "in",accessprojectSet.toArray());
                QFilter inIdQ = new QFilter("id", "in",privateSet.toArray());
                // First check: among the selected rows that are private, groups by org and
                // project; a count above 1 means two selected private rules would be enabled with
                // the same pair. Example: rules 5 and 6 both with org 1 and project 7 give total 2
                // and cancel.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("accessconfigList", "itp_jtthan_accessconfig", "org.id org,accessproject.id accessproject", new QFilter[]{inIdQ,ruletype}, null);
                     DataSet smartGroupByDataSet = dataSet.groupBy(new String[]{"org", "accessproject"}).count("total").finish()) {
                    while (smartGroupByDataSet.hasNext()) {
                        Row row = smartGroupByDataSet.next();
                        if (row.getInteger("total") > 1) {
                            this.getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。", "AccessconfigItpListPlugin_8", "taxc-itp-formplugin"));
                            evt.setCancel(true);
                            return;
                        }
                    }
                }

                // 已启用的自用规则须组织与取数项目同时相同才算重复
                boolean exists = QueryServiceHelper.query("itp_jtthan_accessconfig", "org.id,accessproject.id", new QFilter[]{status,ruletype,noInid,org,accessproject}).stream()
                        .anyMatch(r -> privatePairs.contains(r.getLong("org.id") + "_" + r.getLong("accessproject.id")));
                if (exists){
                    this.getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。", "AccessconfigItpListPlugin_8", "taxc-itp-formplugin"));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * After the sharing operation succeeds, opens the sharing plan list limited to the selected
     * rules' taxation system; its result comes back to closedCallBack under the SPECIFIEDSHARING
     * action id.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        if (SPECIFIED_SHARING.equalsIgnoreCase(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("itp_jtthan_shardingplan", true);
            ListSelectedRowCollection accessConfigRows = this.getSelectedRows();
            List<Long> ids = new ArrayList<>();
            for (ListSelectedRow accessConfigRow : accessConfigRows) {
                Long primaryKeyValue = (Long) accessConfigRow.getPrimaryKeyValue();
                ids.add(primaryKeyValue);
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("itp_jtthan_accessconfig", "id,taxationsys.id", new QFilter[]{new QFilter("id", "in", ids)});
            Set<Long> collect = dynamicObjects.stream().map(m -> m.getLong("taxationsys.id")).collect(Collectors.toSet());
            // Selected rules spread over several taxation systems stop the flow here with an
            // error, so the list is never shown.
            if (collect.size() != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("税收制度只能选择一个", "AccessconfigItpListPlugin_9", "taxc-itp-formplugin"));
                return;
            }
            // 增加税收制度过滤
            QFilter filter = new QFilter("taxationsys", "=",dynamicObjects.get(0).getLong("taxationsys.id"));
            listShowParameter.getListFilterParameter().setFilter(filter);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, SPECIFIEDSHARING));
            this.getView().showForm(listShowParameter);

        }
    }

    /**
     * Adds the selected rules to each sharing plan picked in the list and saves all those plans in
     * one call, then reports conflicts as a tip or shows success when there are none.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), SPECIFIEDSHARING)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof ListSelectedRowCollection) {

                StringBuilder message = new StringBuilder();

                ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection) returnData;
                ListSelectedRowCollection accessConfigRows = this.getSelectedRows();
                DynamicObject[] objects = BusinessDataServiceHelper.load(returnDataRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(),EntityMetadataCache.getDataEntityType("itp_jtthan_shardingplan"));
                Arrays.stream(objects).forEach(planObject -> {
                    DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection("ruleentity");
                    //已存在的规则
                    List<Long> rules = ruleCollection.stream().map(o -> o.getLong("rule.id")).collect(Collectors.toList());
                    //已存在的取数项目
                    List<String> ruleNames = ruleCollection.stream().map(o -> o.getString("rule.accessproject.name")).collect(Collectors.toList());

                    //本次选中的规则
                    List<Long> seletRules = accessConfigRows.stream().map(o -> (Long) o.getPrimaryKeyValue()).collect(Collectors.toList());

                    //选中规则中已存在于方案的规则
                    List<Long> existsRules = (List<Long>) CollectionUtils.intersection(rules, seletRules);

                    DynamicObject[] selRules = BusinessDataServiceHelper.load(seletRules.toArray(),
                            EntityMetadataCache.getDataEntityType("itp_jtthan_accessconfig"));

                    // Maps each selected rule id to its access project name, so a rule can be
                    // checked against project names already in the plan.
                    Map<Long,String> map = new HashMap<>(8);
                    //选中规则对应的取数项目
                    Arrays.stream(selRules).forEach(o -> {
                        map.put(o.getLong("id"), o.getString("accessproject.name"));
                    });

                    accessConfigRows.forEach(o -> {
                        Long id = (Long) o.getPrimaryKeyValue();
                        // A rule is added only when neither its id nor its project name is already
                        // in the plan; its name is then appended so a later selected rule with the
                        // same project is reported, not added. Example: plan holds rule 10
                        // (project A); selecting 10, 11 (A) and 12 (B) skips 10, reports 11 and
                        // adds 12.
                        if (!rules.contains(id) && !ruleNames.contains(map.get(id))) {
                            DynamicObject dynamicObject = ruleCollection.addNew();
                            dynamicObject.set("rule", o.getPrimaryKeyValue());
                            ruleNames.add(map.get(id));
                        } else if (!rules.contains(id) && ruleNames.contains(map.get(id))) {
                            message.append(ResManager.loadKDString("共享方案:", "AccessconfigItpListPlugin_4", "taxc-itp-formplugin"));
                            message.append(planObject.getString("name"));
                            message.append(ResManager.loadKDString("  存在相同的取数项目:", "AccessconfigItpListPlugin_5", "taxc-itp-formplugin"));
                            message.append(map.get(id));
                            message.append("\r\n");
                        }
                    });

                    // Rules already in the plan are never added again; their numbers are listed in
                    // the message.
                    if (!existsRules.isEmpty()) {
                        message.append(ResManager.loadKDString("共享方案:", "AccessconfigItpListPlugin_4", "taxc-itp-formplugin"));
                        message.append(planObject.getString("name"));
                        message.append(ResManager.loadKDString("已配置规则:", "AccessconfigItpListPlugin_6", "taxc-itp-formplugin"));
                        List<String> messages = new ArrayList<>();
                        ruleCollection.forEach(o -> {
                            if (existsRules.contains(o.getLong("rule.id"))){
                                messages.add(o.getString("rule.number"));
                            }
                        });
                        message.append(String.join(", ", messages));
                        message.append("\r\n");
                    }
                });
                // Plans are saved even when conflict messages were collected; only the added
                // entries change them.
                SaveServiceHelper.save(objects);
                if (StringUtils.isNotBlank(message)) {
                    this.getView().showTipNotification(message.toString());
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("指定共享方案成功。", "AccessconfigItpListPlugin_7", "taxc-itp-formplugin"));
                }

            }
        }
    }

    /**
     * Loads the full access config objects for the selected list rows, by primary key; each call
     * loads them again.
     */
    private DynamicObject[] getSelectRowsDetail() {
        return BusinessDataServiceHelper.load(this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(), EntityMetadataCache.getDataEntityType("itp_jtthan_accessconfig"));
    }
}
