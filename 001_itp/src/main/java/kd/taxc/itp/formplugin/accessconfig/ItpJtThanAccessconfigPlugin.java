/*
 * Drives a bill form for data-fetch configuration: it presets the organization and rule type,
 * narrows every F7 lookup with query filters, and keeps the bill name in step with the chosen
 * fetch item. Shared rule-template behaviour (property changes, operations, F7 setup and dialog
 * callbacks) is handed to ItpRuleTemplateBusiness, always with the one static itpRuleTemplateDto.
 * registerListener must run first so that beforeF7Select receives the lookups, and it branches on
 * the property name. The fetch-item lookup depends on the taxation system, organization and rule
 * type already in the model, so those fields must be filled before it can open. openSettingPage
 * opens a modal filter-condition dialog for a row of entryentity1, and its result returns through
 * closedCallBack.
 */
package kd.taxc.itp.formplugin.accessconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.itp.business.ruletemplate.ItpRuleTemplateBusiness;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;
import kd.taxc.itp.common.dto.ItpRuleTemplateDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 集团目录引用
 */
public class ItpJtThanAccessconfigPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Property keys of the bill, its entry and the parent page cache; ONE is both the cache flag
     * value and the argument to the shared DTO.
     */
    private static final String TABLE = "table";
    private static final String TAXATION_SYS = "taxationsys";
    private static final String ACCESS_PROJECT ="accessproject";
    private static final String TBL_SHARE = "tblshare";
    private static final String TBL_PRIUSE = "tblpriuse";
    private static final String RULE_TYPE = "ruletype";
    private static final String ONE = "1";

    private static final String ENTRY_ENTITY_1 = "entryentity1";
    private static final String KEY_FILTERCONDITION_1 = "filtercondition1";
    private static final String KEY_CONDITIONJSON_1 = "conditionjson1";
    protected static final String KEY_AMOUNTFIELD_1 = "amountfield1";
    protected static final String KEY_TABLE_1 = "table1";

    /**
     * Static, so a single DTO is shared by every open instance of this plugin and passed to each
     * ItpRuleTemplateBusiness call.
     */
    private static final ItpRuleTemplateDto itpRuleTemplateDto = new ItpRuleTemplateDto(ONE);


    // 取数项目选择时始终排除的项目
    private static final List<Long> IDS = Arrays.asList(
            1544973714876405763L,
            1544973716101142528L,
            1544973716989985792L,
            1544973716981946369L,
            1544973714876405761L,
            1544973714876056577L,
            1544973714876405762L,
            1544973714876056578L,
            1544973718390883330L,
            1779061472333143040L,
            1544976651065366530L
    );

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Seven fields route their lookups to beforeF7Select. amountfield and amountfield1 have no
        // branch of their own there, so only ItpRuleTemplateBusiness.setRuleConfig shapes their
        // lookups.
        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit accessproject = (BasedataEdit) this.getControl(ACCESS_PROJECT);
        accessproject.addBeforeF7SelectListener(this);
        BasedataEdit table = (BasedataEdit) this.getControl(TABLE);
        table.addBeforeF7SelectListener(this);
        BasedataEdit taxationsys = (BasedataEdit) this.getControl(TAXATION_SYS);
        taxationsys.addBeforeF7SelectListener(this);
        ItemClassEdit amountfield = (ItemClassEdit) this.getControl("amountfield");
        amountfield.addBeforeF7SelectListener(this);
        BasedataEdit amountfield1 = (BasedataEdit) this.getControl(KEY_AMOUNTFIELD_1);
        amountfield1.addBeforeF7SelectListener(this);
        BasedataEdit tablefield = (BasedataEdit) this.getControl(KEY_TABLE_1);
        tablefield.addBeforeF7SelectListener(this);
    }

    /**
     * 打开表单时修改标题
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The caption comes from a resource key, so the shown title follows the user's language.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("取数配置", "AccessconfigItpPlugin_0", "taxc-itp-formplugin", new Object[0]));
    }

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // Adds a fixed entry to the form's custom params on every initialization, before data
        // binding, so later code that reads those params can see it.
        this.getView().getFormShowParameter().getCustomParams().put("1944347182954030080_*", "snzhqs");
    }

    /**
     * 属性修改事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The shared template handling runs before the field-specific logic below, for every
        // property change.
        ItpRuleTemplateBusiness.propertyChanged(e, itpRuleTemplateDto, this.getView());
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if (TAXATION_SYS.equals(name)) {
            // The fetch-item lookup is filtered by taxation system, so a project chosen under the
            // old system is cleared rather than left inconsistent.
            this.getModel().setValue(ACCESS_PROJECT, null);
        } else if (ACCESS_PROJECT.equalsIgnoreCase(name)) {
            // The bill name copies the chosen fetch item's name and is cleared when the item is
            // cleared.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                getModel().setValue("name", newValue.getString("name"));
            }else{
                getModel().setValue("name", null);
            }

        }
    }

    /**
     * 拦截操作事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ItpRuleTemplateBusiness.beforeDoOperation(args, this.getView(), itpRuleTemplateDto, this);
    }

    /**
     * 填充规则类型
     */
    public void afterBindData(EventObject e){
        // The parent view leaves a "1" flag in its page cache to request a rule type. Each flag is
        // removed after use so a later bind does not apply it again. If both flags are present,
        // the second check runs last and the type ends up private.
        if (StringUtils.equalsIgnoreCase(this.getView().getParentView().getPageCache().get(TBL_SHARE),ONE)){
            this.getModel().setValue(RULE_TYPE,"public");
            this.getView().getParentView().getPageCache().remove(TBL_SHARE);
        }
        if (StringUtils.equalsIgnoreCase(this.getView().getParentView().getPageCache().get(TBL_PRIUSE),ONE)){
            this.getModel().setValue(RULE_TYPE,"private");
            this.getView().getParentView().getPageCache().remove(TBL_PRIUSE);
        }
        // Filling the rule type is not meant to count as a user edit, so the model is marked
        // unchanged afterwards.
        this.getModel().setDataChanged(false);
    }
    /**
     * F7选择前设置过滤条件
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Template-level F7 setup runs first for every registered field; the branches below only
        // add further filters.
        ItpRuleTemplateBusiness.setRuleConfig(evt, this.getModel(), this.getView(), itpRuleTemplateDto);

        String name = evt.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(name, "org")) {
            // A null result becomes an empty list, so the "in" filter then matches no organization
            // instead of all of them. The same filter is applied to both the tree and the list so
            // neither panel shows other organizations.
            List<Long> allTaxOrgs = ItpTaxOrgCommonBusiness.queryTaxcOrgIdWithPerm(this.getView());
            List<Long> orgList = new ArrayList<>();
            if (allTaxOrgs != null) {
                orgList = allTaxOrgs;
            }
            QFilter idFilter = new QFilter("id", "in", orgList);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getTreeFilterParameter().getQFilters().add(idFilter);
            formShowParameter.getListFilterParameter().getQFilters().add(idFilter);
        } else if (ACCESS_PROJECT.equalsIgnoreCase(name)) {
            DynamicObject taxationsys = (DynamicObject) this.getModel().getValue(TAXATION_SYS);
            // Both the taxation system and the organization are checked here because the
            // existing-config filter at 192 uses both; without them the lookup is cancelled.
            if (taxationsys == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写税收制度。", "AccessconfigItpPlugin_1", "taxc-itp-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写创建组织。", "AccessconfigItpPlugin_3", "taxc-itp-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Matches existing configs with the same organization, taxation system and current
            // rule type.
            QFilter accessconfigFilter = new QFilter("org", "=", org.getLong("id")).and(new QFilter(TAXATION_SYS, "=", taxationsys.getLong("id"))).and(new QFilter(RULE_TYPE, "=", getModel().getValue(RULE_TYPE)));
            // Collects the fetch-item ids to exclude: ids already configured under a private rule,
            // plus the fixed IDS list.
            Set<Long> oldAccessConfigs = new HashSet<Long>(12);
            // 私有规则需要排除已配置的取数项目
            if ("private".equals(getModel().getValue(RULE_TYPE))) {
                // Only under a private rule, each fetch item already used by a matching config is
                // gathered, so one item is configured at most once per org, system and rule type.
                DynamicObjectCollection accessconfig = QueryServiceHelper.query("itp_jtthan_accessconfig", "id,number,name,taxationsys,accessproject.id", new QFilter[]{accessconfigFilter});
                Set<Long> oldAccessConfigSet = accessconfig.stream().map(m -> m.getLong("accessproject.id")).collect(Collectors.toSet());
                if (!ObjectUtils.isEmpty(oldAccessConfigSet)) {
                    oldAccessConfigs.addAll(oldAccessConfigSet);
                }

            }

            oldAccessConfigs.addAll(IDS);

            // Candidate fetch items are enabled leaf items of the chosen taxation system. For
            // example, with a private rule where item 10 is already configured, item 10 is dropped
            // here.
            QFilter filter = new QFilter("taxationsys", "=", taxationsys.getLong("id")).and(new QFilter("isleaf", "=", Boolean.TRUE)).and(new QFilter("enable", "=", "1"));
            // 私有规则需要排除已配置的取数项目
            if ("private".equals(getModel().getValue(RULE_TYPE))) {
                filter.and(new QFilter("id", "not in", oldAccessConfigs));
            }

            DynamicObjectCollection query = QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[]{filter});
            Set<Long> ids = query.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());

            // Fetch items without a taxation system (null or 0) are offered whatever the system
            // and rule type, minus every excluded id. No leaf or enable condition is applied to
            // them.
            QFilter qFilter = new QFilter("taxationsys", "is null", null).or(new QFilter("taxationsys", "=", 0L));
            DynamicObjectCollection noTaxSystemListFetchItems = QueryServiceHelper.query("itp_fetchitem", "id,number,name", new QFilter[]{qFilter});
            Set<Long> noTaxSystemListFetchItemIds = noTaxSystemListFetchItems.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
            noTaxSystemListFetchItemIds.removeAll(oldAccessConfigs);
            ids.addAll(noTaxSystemListFetchItemIds);

            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The combined id set limits both the list and the tree of the selection dialog.
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("id", "in", ids));

        } else if (StringUtils.equalsIgnoreCase(name, TABLE)) {
            // Tables are limited to those linked to the peek rule with bill number RULE-CIT-WP. If
            // that rule is missing, id 0 is used, so only tables linked to id 0 would match.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctb_datasource_peek_rule", "id",
                    new QFilter[]{new QFilter("billno", "=", "RULE-CIT-WP")});
            Long id = dynamicObject == null ? 0L : dynamicObject.getLong("id");
            QFilter peekrule = new QFilter("peekrule.fbasedataid", "=", id);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(peekrule);
        } else if (StringUtils.equalsIgnoreCase(name, TAXATION_SYS)) {
            // Only taxation systems that are both enabled and in the valid-system list can be
            // chosen.
            QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
            // 只可选择有效的税收制度
            List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            qFilter.and("id", "in", validTaxationsys);

            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);

        } else if (StringUtils.equalsIgnoreCase(name, KEY_TABLE_1)) {
            // table1 in the entry uses the same peek-rule restriction as the header table field.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctb_datasource_peek_rule", "id",
                    new QFilter[]{new QFilter("billno", "=", "RULE-CIT-WP")});
            Long id = dynamicObject == null ? 0L : dynamicObject.getLong("id");
            QFilter peekrule = new QFilter("peekrule.fbasedataid", "=", id);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(peekrule);
        }

    }
    /**
     * 设置默认值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // An orgid passed by the caller takes priority. The default organization is used only when
        // no orgid was passed at all.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        if (!ObjectUtils.isEmpty(orgid)) {
            getModel().setValue("org", orgid);
        }
        // 当前组织
        if (orgid == null) {
            String defaultOrg = getDefaultOrg();
            if (StringUtils.isEmpty(defaultOrg)) {
                // No permitted tax organization exists, so org stays empty and the user is told to
                // configure one.
                this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员。", "AccessconfigItpPlugin_2", "taxc-itp-formplugin", new Object[0]));
            } else {
                getModel().setValue("org", Long.parseLong(defaultOrg));
            }

        }
    }

    /**
     * 关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Results of dialogs opened from this form, such as the setting1 callback from
        // openSettingPage, are handled by the shared business class after the base handling.
        ItpRuleTemplateBusiness.closedCallBack(evt, this.getView(), itpRuleTemplateDto);
    }

    /**
     * 获取默认的组织
     * 优先取当前组织，如果当前组织不在有权限的税务组织中时取列表中的第一笔记录
     * @return
     */
    private String getDefaultOrg() {
        // For example, with current org 100 and permitted orgs [200, 300] this returns "200". If
        // 100 is among them it returns "100", and with no permitted orgs it returns null.
        String currOrgId = String.valueOf(RequestContext.get().getOrgId());
        List<Long> allTaxOrgs = ItpTaxOrgCommonBusiness.queryTaxcOrgIdWithPerm(this.getView());
        if (CollectionUtils.isEmpty(allTaxOrgs) || !allTaxOrgs.contains(Long.parseLong(currOrgId))) {
            if (!ObjectUtils.isEmpty(allTaxOrgs)) {
                return allTaxOrgs.get(0).toString();
            } else {
                return null;
            }
        }
        return currOrgId;
    }

    /**
     * 打开配置界面
     * @param rowIndex
     * @param entityId
     * @param entityNumber
     */
    protected void openSettingPage(int rowIndex, long entityId, String entityNumber) {
        // rowIndex must be an existing row of entryentity1. Its saved condition JSON and
        // description are passed so the dialog opens with the current filter.
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(ENTRY_ENTITY_1, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("bdtaxr_filtercondition");
        // The dialog's result returns through closedCallBack with the action id setting1.
        CloseCallBack closeCallBack = new CloseCallBack(this, "setting1");
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", entityNumber);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(KEY_CONDITIONJSON_1));
        formshowParameter.setCustomParam("description", selectedRow.get(KEY_FILTERCONDITION_1));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // 规则类型参数带入
        Object ruleType = this.getView().getFormShowParameter().getCustomParams().get("ruletype");
        if (null != ruleType) {
            formshowParameter.setCustomParam("ruletype", ruleType);
        }
        if (org != null) {
            formshowParameter.setCustomParam("orgid", org.getString("id"));
        }
        // Modal, so the user finishes the filter dialog before returning to this bill.
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }
}
