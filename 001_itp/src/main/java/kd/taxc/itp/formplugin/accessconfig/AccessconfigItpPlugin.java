/*
 * Runs a bill form for fetch-data configuration, narrowing the F7 pickers and keeping dependent
 * fields in step. registerListener attaches this plugin as the F7 listener on five base-data
 * fields. beforeF7Select then adds per-field filters built from the user's permitted tax orgs,
 * existing configurations, enabled taxation systems and a fixed exclusion list; amountfield has no
 * branch there. propertyChanged clears or copies fields when the taxation system or fetch item
 * changes. On a new record the org comes from the orgid custom parameter or a default, and
 * afterBindData applies a rule-type flag left in the parent view's page cache.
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AccessconfigItpPlugin extends AbstractBillPlugIn  implements BeforeF7SelectListener {
    private static final String TABLE = "table";
    private static final String TAXATION_SYS = "taxationsys";
    private static final String ACCESS_PROJECT = "accessproject";
    private static final String TBL_SHARE = "tblshare";
    private static final String TBL_PRIUSE = "tblpriuse";
    private static final String RULE_TYPE = "ruletype";
    private static final String ONE = "1";
    private static final String TWO = "2";
    private static final String THREE = "3";
    /**
     * Eleven fetch-item ids that are excluded from the fetch-item picker: always from the items
     * without a taxation system, and also from the main list when the rule type is private.
     */
    private static final List<Long> IDS = Arrays.asList(1544973714876405763L, 1544973716101142528L, 1544973716989985792L,
            1544973716981946369L, 1544973714876405761L, 1544973714876056577L,
            1544973714876405762L,1544973714876056578L, 1544973718390883330L,
            1779061472333143040L, 1544976651065366530L);

    @Override
    public void registerListener(EventObject e) {
        // 组织
        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);
        // 取数项目
        BasedataEdit accessproject = (BasedataEdit) this.getControl(ACCESS_PROJECT);
        accessproject.addBeforeF7SelectListener(this);
        // 数据表
        BasedataEdit table = (BasedataEdit) this.getControl(TABLE);
        table.addBeforeF7SelectListener(this);
        // 适用税制
        BasedataEdit taxationsys = (BasedataEdit) this.getControl(TAXATION_SYS);
        taxationsys.addBeforeF7SelectListener(this);
        // 金额字段
        BasedataEdit amountfield = (BasedataEdit) this.getControl("amountfield");
        amountfield.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCaption(ResManager.loadKDString("取数配置", "AccessconfigItpPlugin_0", "taxc-itp-formplugin"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if(TAXATION_SYS.equals(name)) {
            // Changing the taxation system clears the fetch item, since picker candidates are
            // filtered by taxation system and the old choice may no longer fit.
            getModel().setValue(ACCESS_PROJECT, null);
        } else if(ACCESS_PROJECT.equalsIgnoreCase(name)) {
            // Only the first entry of the change set is read; the form's name then mirrors the
            // chosen fetch item's name, or is cleared when the item is cleared.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(newValue != null) {
                getModel().setValue("name", newValue.getString("name"));
            } else {
                getModel().setValue("name", null);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The parent view leaves "1" under tblshare or tblpriuse to preset the rule type; each
        // flag is removed after use so it applies once. If both are present, private wins because
        // it is set last.
        if(StringUtils.equalsIgnoreCase(getView().getParentView().getPageCache().get(TBL_SHARE), ONE)) {
            getModel().setValue(RULE_TYPE, "public");
            getView().getParentView().getPageCache().remove(TBL_SHARE);
        }
        if(StringUtils.equalsIgnoreCase(getView().getParentView().getPageCache().get(TBL_PRIUSE), ONE)) {
            getModel().setValue(RULE_TYPE, "private");
            getView().getParentView().getPageCache().remove(TBL_PRIUSE);
        }
        // Marks the model unchanged so these programmatic defaults are not treated as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void  beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if(StringUtils.equalsIgnoreCase(name, "org")) {
            List<Long> allTaxOrgs =  ItpTaxOrgCommonBusiness.queryTaxcOrgIdWithPerm(getView());
            List<Long> orgList = new ArrayList<>();
            // A null permission list becomes an empty list, so the "id in" filter then offers no
            // orgs rather than all of them.
            if(null != allTaxOrgs) {
                orgList = allTaxOrgs;
            }
            QFilter idFilter = new QFilter("id", "in", orgList);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The same id filter goes on both the tree and the list so neither part of the picker
            // shows an unpermitted org.
            formShowParameter.getTreeFilterParameter().getQFilters().add(idFilter);
            formShowParameter.getListFilterParameter().getQFilters().add(idFilter);
        }else if(ACCESS_PROJECT.equalsIgnoreCase(name)) {
            DynamicObject taxationsys = (DynamicObject) getModel().getValue(TAXATION_SYS);
            // The fetch-item filter depends on both taxation system and org, so the picker is
            // cancelled with a message until both are filled.
            if(taxationsys == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先填写税收制度。", "AccessconfigItpPlugin_1", "taxc-itp-formplugin"));
                evt.setCancel(true);
                return;
            }
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if(org == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先填写创建组织。", "AccessconfigItpPlugin_3", "taxc-itp-formplugin"));
                evt.setCancel(true);
                return;
            }
            //组织id+税收制度id+规则类型
            QFilter accessconfigFilter = new QFilter("org", "=", org.getLong("id"))
                    .and(new QFilter(TAXATION_SYS, "=", taxationsys.getLong("id")))
                    .and(new QFilter(RULE_TYPE, "=", getModel().getValue(RULE_TYPE)));
            Set<Long> oldAccessConfigs = new HashSet<>(12);
            // Only private rules block reuse: fetch items already configured for this org,
            // taxation system and rule type are gathered so they cannot be picked twice. Public
            // rules skip this query.
            if("private".equals(getModel().getValue(RULE_TYPE)) ) {
                DynamicObjectCollection accessconfig = QueryServiceHelper.query("itp_accessconfig",
                        "id,number,name,taxationsys,accessproject.id",
                        new QFilter[]{accessconfigFilter});
                //将已配置的取数项目id过滤掉
                Set<Long> oldAccessConfigSet = accessconfig.stream().map(m -> m.getLong("accessproject.id")).collect(Collectors.toSet());

                if(!ObjectUtils.isEmpty(oldAccessConfigSet)) {
                    oldAccessConfigs.addAll(oldAccessConfigSet);
                }
            }
            oldAccessConfigs.addAll(IDS);
            // Main candidates are enabled leaf fetch items of the chosen taxation system.
            QFilter filter = new QFilter(TAXATION_SYS, "=", taxationsys.getLong("id"))
                    .and(new QFilter("isleaf", "=", Boolean.TRUE))
                    .and(new QFilter("enable", "=", ONE));
            if("private".equals(getModel().getValue(RULE_TYPE)) ) {
                filter.and(new QFilter("id", "not in", oldAccessConfigs));
            }
            DynamicObjectCollection query = QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[]{filter});
            Set<Long> ids = query.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());

            // Fetch items with no taxation system, stored as null or 0, are added as general
            // candidates after removing the excluded ids. For example, if the main query yields
            // {10, 11} and the general query yields {20, 21} with 21 excluded, the picker offers
            // {10, 11, 20}.
            QFilter qFilter = new QFilter(TAXATION_SYS, "is null", null)
                    .or(new QFilter(TAXATION_SYS, "=", 0L));
            DynamicObjectCollection noTaxSystemListFetchItems = QueryServiceHelper.query("itp_fetchitem",
                    "id,number,name", new QFilter[]{qFilter});

            Set<Long> noTaxSystemListFetchItemIds = noTaxSystemListFetchItems.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
            noTaxSystemListFetchItemIds.removeAll(oldAccessConfigs);

            ids.addAll(noTaxSystemListFetchItemIds);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
            formShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        }else if(StringUtils.equalsIgnoreCase(name, TABLE)){
            // Data tables are limited to those whose peek rule references the rule with bill
            // number RULE-CIT-WP; if that rule is not found the id falls back to 0.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tctb_datasource_peek_rule", "id",
                    new QFilter[] { new QFilter("billno", "=", "RULE-CIT-WP") });

            Long id = dynamicObject == null ? 0L : dynamicObject.getLong("id");

            QFilter peekrule = new QFilter("peekrule.fbasedataid", "=", id);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(peekrule);
        }else if(StringUtils.equalsIgnoreCase(name, TAXATION_SYS)){
            // Taxation systems must be enabled and also appear in the list returned by
            // queryValidTaxationsys.
            QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
            List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            qFilter.and("id", "in",validTaxationsys );
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        // An orgid passed by the opening view takes priority over the default org.
        if (!ObjectUtils.isEmpty(orgid)) {
            getModel().setValue("org", orgid);
        }

        // The default is looked up only when no orgid parameter exists; with no permitted tax org
        // the user gets an error and org stays empty.
        if(orgid == null) {
            String defaultOrg = getDefaultOrg();
            if (StringUtils.isEmpty(defaultOrg)) {
                getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员。", "AccessconfigItpPlugin_2", "taxc-itp-formplugin"));
            } else {
                getModel().setValue("org", Long.parseLong(defaultOrg));
            }
        }
    }

    /**
     * Picks the default org as a string id: the logged-in org if it is among the user's permitted
     * tax orgs, otherwise the first permitted org, otherwise null. For example, login org 100 with
     * permitted [200, 100] gives "100"; with [200, 300] it gives "200".
     */
    private String getDefaultOrg(){
        //获取当前登陆的组织
        String currOrgId = String.valueOf(RequestContext.get().getOrgId());
        List<Long> allTaxOrgs =  ItpTaxOrgCommonBusiness.queryTaxcOrgIdWithPerm(getView());
        //默认设置当前登陆的组织为主体
        if(!CollectionUtils.isEmpty(allTaxOrgs) && allTaxOrgs.contains(Long.parseLong(currOrgId))){
            return  currOrgId;
        }
        if (!ObjectUtils.isEmpty(allTaxOrgs)) {
            return allTaxOrgs.get(0).toString();
        }
        return null;
    }
}
