/*
 * Backs the edit form of a multi-table declaration draft (MultiTableEnum.TSD001). Each draft is
 * keyed by org, taxationsys, zt_type, the period skssqq–skssqz and, optionally, an adjustment
 * period. propertyChanged reacts to edits of those key fields: it mirrors them into the page
 * cache, checks the provision plan, regenerates the bill number and loads the report.
 * isValidDates, checkDate, checkJtplanAndDate and save guard the period before data is kept. The
 * page cache is the shared state. Besides the key values it holds the flags isAdjustRta,
 * isCancelAdjustRta and recalc, which afterDoOperation and confirmCallBack set,
 * reloadPageAndRecoverCache reads and doAfterSuccessSave writes into the comparison record after a
 * save.
 */
package kd.taxc.itp.formplugin.papers;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.ProvisionHyperlinkParamsEnum;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.itp.business.fetchdata.ItpFetchDataBussiness;
import kd.taxc.itp.business.multideclarereport.ItpMultiDeclareReportBussiness;
import kd.taxc.itp.business.papers.ItpDeclareReportEtrBussiness;
import kd.taxc.itp.business.papers.ItpDraftBussiness;
import kd.taxc.itp.business.papers.ItpDraftEncodingBussiness;
import kd.taxc.itp.business.papers.ItpTaxLossDraftBussiness;
import kd.taxc.itp.business.papers.ProvisionDeclarationComparisonBusiness;
import kd.taxc.itp.business.papers.adjust.impl.ItpDraftAdjustBussiness;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;
import kd.taxc.itp.business.provision.jtplan.ItpJtPlanBussiness;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;
import kd.taxc.itp.common.constant.PermItemConst;

/**
 * Registers itself as the F7 listener for org and taxationsys so that beforeF7Select can narrow
 * what those pickers offer.
 */
public class ItpDeclarationEditMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(ItpDeclarationEditMultiPlugin.class);
    /**
     * Maps a provision-period code from the plan to a localized unit name. checkJtplanAndDate puts
     * that name into its cycle error message. A code other than month, season or year gives null
     * in the message.
     */
    private static final Map<String,String> cycleMap = new HashMap<>(4);
    /**
     * The only property names propertyChanged acts on; a change to any other field returns before
     * any cache or view work.
     */
    private static final List containsPropertychangeFields;
    static {
        cycleMap.put("month", ResManager.loadKDString("月", "ItpDeclarationEditMultiPlugin_5", "taxc-itp", new Object[0]));
        cycleMap.put("season",ResManager.loadKDString("季度", "ItpDeclarationEditMultiPlugin_6", "taxc-itp", new Object[0]));
        cycleMap.put("year",ResManager.loadKDString("年", "ItpDeclarationEditMultiPlugin_7", "taxc-itp", new Object[0]));
        containsPropertychangeFields = Arrays.asList("org", "taxationsys", "isadjustperiod", "adjustperiod", "skssqq", "skssqz", "zt_type");
    }

    /**
     * The template type keys bill numbers, draft queries, cache keys and comparison lookups. For
     * example, zt_type "JTZT" gives "sdsjt_jt", while "bdzt" or null gives "sdsjt_bd", because
     * equalsIgnoreCase with a null argument is false.
     */
    public String getTemplateType() {
        return "jtzt".equalsIgnoreCase((String)getModel().getValue("zt_type"))?"sdsjt_jt":"sdsjt_bd";
    }

    /**
     * Holds at most one element: the provision period that the plan returns for tax type 3 over
     * the current dates. The array is empty when the plan yields nothing.
     */
    protected String[] getTaxLimits() {
        Long orgId = getModel().getDataEntity().getLong("org.id");
        Long taxationsysId = getModel().getDataEntity().getLong("taxationsys.id");
        String zt = getModel().getDataEntity().getString("zt_type");
        String provisionPeriod = ItpJtPlanBussiness.getProvisionPeriod(orgId, taxationsysId, 3L, zt, getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"));
        List<String> taxLimits = new ArrayList(8);
        if (!ObjectUtils.isEmpty(provisionPeriod))taxLimits.add(provisionPeriod);
        return taxLimits.toArray(new String[0]);
    }

    protected String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    /**
     * Generates the bill number from the org, template type, formatted period and declare-main
     * filter. It is stored in both the model and the page cache because getBizParams and save read
     * the cached copy. getDeclareMainQueryParams parses the cached taxationsys, so that entry must
     * already hold a number here.
     */
    public void init() {
        String number=ItpDraftEncodingBussiness.createBillNumber(MultiTableEnum.TSD001.getDeclareMainTable(),
                getModel().getDataEntity().getString("org.id"),
                getTemplateType(), DateUtils.format(
                        getModel().getDataEntity().getDate("skssqq"))
                , DateUtils.format(getModel().getDataEntity().getDate("skssqz")),
                getDeclareMainQueryParams());
        getModel().setValue("number",number);
        getPageCache().put("number",number);
    }
    public String getTaxType() {
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = (BasedataEdit)getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxationsys = (BasedataEdit)getControl("taxationsys");
        taxationsys.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String orgid = getPageCache().get("orgid");
        String endDate = getPageCache().get("skssqz");
        DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, endDate);
        // Any non-null workflow parameter, whatever its value, sets the flag.
        if (customParams.get("checkisopenbyworkflow") != null)
            getModel().setValue("checkisopenbyworkflow", true);
        setEnableAdjuestItems(false);
    }

    /**
     * Seeds a new form. zt_type defaults to "bdzt". The taxation system prefers id 1 when it is
     * valid, otherwise the first valid one: [5, 1] picks 1, [5, 7] picks 5, and an empty list
     * throws KDBizException. Read-only opens take the dates, status and comment from the custom
     * params. Other opens ask the plan for its period, using today as both bounds, and let
     * preTaxPeriod derive the start and end dates.
     */
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        Long taxtionsysId=1L;
        String zt_type="bdzt";
        model.setValue("zt_type",zt_type);
        pageCache.put("zt_type",zt_type);
        List<Long> validTaxationsys= ItpTaxationsysCommonBusiness.queryValidTaxationsys();
        if (validTaxationsys.size()>0){
           taxtionsysId=validTaxationsys.contains(taxtionsysId)?taxtionsysId:validTaxationsys.get(0);
            model.setValue("taxationsys",taxtionsysId);
            pageCache.put("taxationsys",String.valueOf(taxtionsysId));
        }else {
            throw new KDBizException(ResManager.loadKDString("无可用税收制度。", "ItpDeclarationEditMultiPlugin_13", "taxc-itp",new Object[0]));
        }
        Date startDate, endDate;
        // Defaults for an editable form: status "A" and an empty comment. Read-only opens
        // overwrite both from the custom params.
        String papers_status="A",comment="";
        if (Boolean.TRUE.equals(customParams.get("readonly"))){
             startDate = DateUtils.stringToDate((String)customParams.get("skssqq"));
             endDate = DateUtils.stringToDate((String)customParams.get("skssqz"));
            papers_status = (String)customParams.get("papers_status");
            comment=(String)customParams.get("comment");
        }else{
            // A blank orgId is passed as 0 so the plan lookup still gets a number.
            String provisionPeriod = ItpJtPlanBussiness.getProvisionPeriod(Long.valueOf(org.apache.commons.lang3.ObjectUtils.isNotEmpty(orgId)?Long.parseLong(orgId):0L), taxtionsysId, 3L, zt_type, new Date(), new Date());
            Map<String,Date> map=preTaxPeriod(provisionPeriod,new Date());
            startDate=map.get("startDate");
            endDate=map.get("endDate");
        }
        pageCache.put("dateChanged", "false");
        model.setValue("papers_status",papers_status);
        pageCache.put("papers_status", papers_status);
        model.setValue("comment", comment);
        pageCache.put("comment", comment);
        model.setValue("skssqq",startDate);
        model.setValue("skssqz",endDate);
        pageCache.put("skssqq",DateUtils.format(startDate));
        pageCache.put("skssqz",DateUtils.format(endDate));
       }
    /**
     * Read-only forms always pass. Editable forms need a provision plan for the cached org,
     * taxation system and zt_type, and a tax-loss year from ItpTaxLossDraftBussiness; either one
     * missing shows a message and blocks the inner page. A blank cached orgid or taxationsys is
     * looked up as 0.
     */
    protected boolean checkArgsBeforeOpenInnerPage() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (!Boolean.TRUE.equals(customParams.get("readonly"))){
            Long orgId= org.apache.commons.lang3.ObjectUtils.isNotEmpty(getPageCache().get("orgid"))?Long.parseLong((getPageCache().get("orgid"))):0L;
            Long taxationId=org.apache.commons.lang3.ObjectUtils.isNotEmpty(getPageCache().get("taxationsys"))?Long.parseLong(getPageCache().get("taxationsys")):0L;
            String zt = getPageCache().get("zt_type");
            String provisionPeriod = ItpJtPlanBussiness.getProvisionPeriod(orgId, taxationId, 3L, zt, getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"));
            if(ObjectUtils.isEmpty(provisionPeriod)){
                getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "ItpDeclarationEditMultiPlugin_22", "taxc-itp", new Object[0]));
                return false;
            }
            Integer taxlossyear= ItpTaxLossDraftBussiness.calculate(orgId,taxationId,getModel().getDataEntity().getDate("skssqz"));
            if(ObjectUtils.isEmpty(taxlossyear)){
                getView().showTipNotification(ResManager.loadKDString("当前税务组织未维护税亏设置或不在有效期内，请维护后再编制。", "ItpDeclarationEditMultiPlugin_31", "taxc-itp", new Object[0]));
                return Boolean.FALSE;
            }
        }
        return true;
    }
    @Override
    protected boolean beforeClickCheckStatus(String operateKey) {
        Object orgId = getPageCache().get("orgid");
        if(org.apache.commons.lang3.ObjectUtils.isEmpty(orgId)){
            return Boolean.FALSE;
        }else{
            List<Long> isTaxpayerOrg = ItpTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            if (!isTaxpayerOrg.contains(Long.valueOf(orgId.toString())))
            {
                getView().showTipNotification(ResManager.loadKDString("该组织该税制的纳税主体未审核，无法执行当前操作。", "ItpDeclarationEditMultiPlugin_30", "taxc-itp", new Object[0]));
                return false;
            }
        }
        if("recalc".equals(operateKey)&& !getModel().getDataEntity().getBoolean("isadjustperiod") &&
                !isBaseJtPlanSetJtDate(getModel().getDataEntity().getLong("org.id"),
                        getModel().getDataEntity().getLong("taxationsys.id"), 3L,
                        getModel().getDataEntity().getString("zt_type"),
                        getModel().getDataEntity().getDate("skssqq"),
                        getModel().getDataEntity().getDate("skssqz"))){
            return false;
        }
        return super.beforeClickCheckStatus(operateKey);
    }
    /**
     * Restricts the org picker to taxpayer orgs the user has permission on, and the taxationsys
     * picker to enabled, valid systems. For any other property qFilter stays null and that null
     * becomes the list filter.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        QFilter qFilter = null;
        if ("org".equalsIgnoreCase(name)) {
            List<Long> isTaxpayerOrg = ItpTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            qFilter = new QFilter("id", "in", isTaxpayerOrg);
            // The org filter goes on the tree and, through the shared line below, on the list as
            // well, so both panes show the same orgs.
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
        }else if ("taxationsys".equalsIgnoreCase(name)){
            qFilter=new QFilter("enable", "=", Boolean.TRUE);
            List<Long> validTaxationsys= ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            qFilter.and("id","in",validTaxationsys);
        }
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }
    /**
     * Runs on every field change but only does work for the key fields. It restores cleared
     * values, mirrors the key values into the page cache and applies per-field rules for org,
     * dates and adjustment period. It then stops if the key is incomplete; otherwise it
     * regenerates the number and reloads the report.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData =e.getChangeSet();
        // Needs both an app id and at least one change; only the first ChangeData entry is used
        // below.
        if(appid==null||(changeData==null||changeData.length==0))
            return;
        String name= e.getProperty().getName();
        if (!containsPropertychangeFields.contains(name)) {
            return;
        }
        Object newValue = changeData[0].getNewValue();
        // Clearing a field that had a value puts the old value straight back on the data entity,
        // bypassing setValue, and stops processing. A field that was already empty may stay empty.
        if (newValue==null&&(null!=changeData[0].getOldValue())){
            getModel().getDataEntity().set(name,changeData[0].getOldValue());
            return;
        }
        Long orgId = getModel().getDataEntity().getLong("org.id");
        Long taxationsysId =getModel().getDataEntity().getLong("taxationsys.id");
        Date skssqq = getModel().getDataEntity().getDate("skssqq");
        Date skssqz = getModel().getDataEntity().getDate("skssqz");
        String ztType = getModel().getDataEntity().getString("zt_type");
        String comment = getModel().getDataEntity().getString("comment");
        boolean isadjustperiod = getModel().getDataEntity().getBoolean("isadjustperiod");

        // Missing ids become 0, so later code can test them with 0 == orgId instead of null
        // checks.
        orgId = ObjectUtils.isEmpty(orgId) ? Long.valueOf(0L) : orgId;
        taxationsysId = ObjectUtils.isEmpty(taxationsysId) ? Long.valueOf(0L) : taxationsysId;
        // The cache copies feed methods that read the page cache rather than the model:
        // getDeclareMainQueryParams, getCacheKey, save, getBizParams and clientCallBackMethod.
        getPageCache().put("taxationsys", String.valueOf(taxationsysId));
        getPageCache().put("zt_type", ztType);
        getPageCache().put("comment", comment);
        getPageCache().put("skssqq", DateUtils.format(skssqq));
        getPageCache().put("skssqz", DateUtils.format(skssqz));
        // flag is true when isChange is absent or "false"; the entry is then reset to "false"
        // before the org branch reads flag.
        boolean flag = ObjectUtils.isEmpty(getPageCache().get("isChange")) || "false".equals(getPageCache().get("isChange"));
        getPageCache().put("isChange", "false");
        boolean isAdjustDate = true;
        // A false result from ItpTaxOrgCommonBusiness.check accepts the new org and caches its id.
        // A true result puts the old org back and stops, so the period logic below never sees the
        // rejected org.
        if ("org".equalsIgnoreCase(name) && flag) {
            boolean checkResult = ItpTaxOrgCommonBusiness.check(getView(), String.valueOf(orgId), "itp",
                    TaxAppEnum.getEnumInstanceByAppid("itp").getCategoryCode());
            if (!checkResult) {
                getPageCache().put("orgid", orgId.toString());
                getPageCache().put("isChange", "false");
            }else{
                getModel().getDataEntity().set("org",changeData[0].getOldValue());
                return;
            }
        }else if ("skssqq".equals(name) || "skssqz".equals(name)) {
            // A direct date edit skips the provision-plan check further down, so the user can type
            // a period without an error on each keystroke of a half-finished range.
            isAdjustDate = false;
        }else if ("isadjustperiod".equals(name)) {
            // Turning the adjustment period on shows adjustperiod, makes it required, sets it to
            // "13" and moves both dates to the last day of the previous calendar year.
            if (isadjustperiod) {
                getView().setVisible(true, new String[] { "adjustperiod" });
                ((FieldEdit)getControl("adjustperiod")).setMustInput(true);
                getModel().getDataEntity().set("adjustperiod", "13");
             getView().updateView("adjustperiod");
                Date lastDateOfYear = DateUtils.getLastDateOfYear(DateUtils.addYear(new Date(), -1));
                getModel().getDataEntity().set("skssqq", lastDateOfYear);
                getModel().getDataEntity().set("skssqz", lastDateOfYear);
            } else {
                getView().setVisible(false, new String[] { "adjustperiod" });
                getModel().getDataEntity().set("adjustperiod", null);
                getView().updateView("adjustperiod");
                getModel().getDataEntity().set("skssqq", null);
                getModel().getDataEntity().set("skssqz", null);
                ((FieldEdit)getControl("adjustperiod")).setMustInput(false);
            }
        }else if ("adjustperiod".equals(name)){
            // Choosing another adjustment period resets the range to the single last day of the
            // previous year, as switching the flag on does.
            Date lastDateOfYear = DateUtils.getLastDateOfYear(DateUtils.addYear(new Date(), -1));
            getModel().getDataEntity().set("skssqq", lastDateOfYear);
            getModel().getDataEntity().set("skssqz", lastDateOfYear);
        }
        getView().updateView("skssqq");
        getView().updateView("skssqz");
        // The views are refreshed first so the dates rewritten above show even when no org is
        // chosen yet.
        if(0==orgId) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "ItpDeclarationEditMultiPlugin_8", "taxc-itp", new Object[0]));
            return;
        }
        // Any missing key part (taxation system, either date or zt_type) ends the change quietly,
        // with no reload and no new number.
        if (0==taxationsysId||ObjectUtils.isEmpty(getModel().getDataEntity().getDate("skssqq")) ||ObjectUtils.isEmpty(getModel().getDataEntity().getDate("skssqz"))||ObjectUtils.isEmpty(ztType))
            return;
        if (!isadjustperiod){
            // When the dates themselves changed, isAdjustDate is false and the plan check is
            // skipped. For org, taxationsys or zt_type changes, a missing plan has already shown
            // its error inside isBaseJtPlanSetJtDate.
            if (isAdjustDate && !(isBaseJtPlanSetJtDate(orgId, taxationsysId, 3L, ztType, skssqq, skssqz)))
                return;
        }else{
            String adjustperiod = getModel().getDataEntity().getString("adjustperiod");
            if (ObjectUtils.isEmpty(adjustperiod))return;
                // isPeriodChange set to "false" marks a rewrite in progress; a nested call that
                // sees it returns here instead of snapping the dates again. The snap sets both
                // dates to the last day of skssqq's year, and the marker is cleared afterwards.
                if (!ObjectUtils.isEmpty(getPageCache().get("isPeriodChange"))&& "false".equals(getPageCache().get("isPeriodChange")))return;
                Date lastDateOfYear = DateUtils.getLastDateOfYear(getModel().getDataEntity().getDate("skssqq"));
                getPageCache().put("isPeriodChange", "false");
                getModel().getDataEntity().set("skssqq", lastDateOfYear);
                getModel().getDataEntity().set("skssqz", lastDateOfYear);
                getPageCache().put("isPeriodChange", null);
        }
           getView().updateView("org");
           getView().updateView("taxationsys");
           getView().updateView("skssqq");
           getView().updateView("skssqz");
          // The dates are read again because the branches above may have rewritten them.
          // isNeedRefresh asks for fresh data only when no draft exists yet for this key.
          skssqq = getModel().getDataEntity().getDate("skssqq");
          skssqz = getModel().getDataEntity().getDate("skssqz");
          if (!ObjectUtils.isEmpty(skssqq) && !ObjectUtils.isEmpty(skssqz)) {
            getBillNumber(DateUtils.format(skssqq), DateUtils.format(skssqz));
            loadData(skssqq, skssqz, true, isNeedRefresh());
        }
    }
    /**
     * True when the plan returns a provision period for the given key. Otherwise it shows the
     * no-plan error itself, so callers only need to stop.
     */
    public boolean isBaseJtPlanSetJtDate(Long orgId, Long taxationsysId, Long taxtype, String ztType, Date skssqq, Date skssqz) {
        String provisionPeriod = ItpJtPlanBussiness.getProvisionPeriod(orgId, taxationsysId, taxtype, ztType, skssqq, skssqz);
        if(ObjectUtils.isEmpty(provisionPeriod)){
            getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "ItpDeclarationEditMultiPlugin_22", "taxc-itp", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if ("recalc".equalsIgnoreCase(key)) {
            DynamicObject auditedDeclareThanDraft = getAuditedDeclareThanDraft("yes", "C", getDraftId());
            if (!ObjectUtils.isEmpty(auditedDeclareThanDraft) && !ObjectUtils.isEmpty(auditedDeclareThanDraft.getDynamicObjectCollection("entryentity"))) {
                long did = getDraftId();
                if (!ObjectUtils.isEmpty(auditedDeclareThanDraft) && did ==auditedDeclareThanDraft.getDynamicObjectCollection("entryentity").get(0).getLong("draftid")) {
                    getView().showErrorNotification(ResManager.loadKDString("已校准的数据不允许重新计算。", "ItpDeclarationEditMultiPlugin_15", "taxc-itp", new Object[0]));
                    return;
                }
            }
        }
        super.afterDoOperation(args);
        switch(key){
            case "adjustncs":
                if (!beforeCilckCheck())
                    return;
                // The entry's key is a count of matching comparison records and its value the
                // record to adjust. A positive count with no record means this year is already
                // calibrated. A count above 1 asks for confirmation first; the "adjustncs"
                // callback then runs adjustRta through confirmCallBack.
                Map.Entry<Integer, DynamicObject> tuple = getAllAuditedDeclareThanDraft("no", "C", getDraftId());
                if(!ObjectUtils.isEmpty(tuple) && tuple.getKey() > 0 && tuple.getValue()==null){
                    getView().showErrorNotification(ResManager.loadKDString("当前年度已完成校准。", "ItpDeclarationEditMultiPlugin_32", "taxc-itp", new Object[0]));
                    return;
                }
                if (checkAdjustRta(key, tuple.getValue())) {
                    if (tuple.getKey() > 1) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("adjustncs", this);
                        String mainDesc = ResManager.loadKDString("审定比对和汇缴比对的计提与申报比对表均未校准过年初数，当前由汇缴比对类型比对表进行校准，点确定后正常执行校准操作。", "ItpDeclarationEditMultiPlugin_33", "taxc-itp", new Object[0]);
                        getView().showConfirm(mainDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
                    } else {
                        adjustRta();
                    }
                }
                break;
            case "canceladjust":
                if (!beforeCilckCheck())
                    return;
                // The cancel path looks up records whose adjust status is "yes". checkAdjustRta
                // may set isAdjustRta, which cancelAdjustRta requires before it does anything.
                tuple = getAllAuditedDeclareThanDraft("yes", "C", getDraftId());
                if (checkAdjustRta(key, tuple.getValue()))
                    cancelAdjustRta();
                break;
            case "viewtable":
                viewAdjustRta();
                break;
            case "edit":
                getPageCache().put("isCancelAdjustRta", null);
                getPageCache().put("isAdjustRta", null);
                getPageCache().put("recalc", null);
                break;
        }
    }
    @Override
    protected boolean beforeCilckCheck() {
        long org = this.getModel().getDataEntity().getLong("org.id");
        long taxationsys = this.getModel().getDataEntity().getLong("taxationsys.id");
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        if (!ObjectUtils.isEmpty(org) && !ObjectUtils.isEmpty(taxationsys) && !ObjectUtils.isEmpty(skssqq) && !ObjectUtils.isEmpty(skssqz))
            return super.beforeCilckCheck();
        this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成。", "ItpDeclarationEditMultiPlugin_35", "taxc-itp", new Object[0]));
        return false;
    }
    /**
     * Pushes the "adjustncs" compare results into the view with cause "RTA" and reloads. It then
     * sets isAdjustRta and clears isCancelAdjustRta, so the next successful save marks the
     * comparison record "yes" with today's time.
     */
    private void adjustRta() {
        Map<String,String> compareResultMap=createCompareResultMap("adjustncs");
        ItpMultiDeclareReportBussiness.changeDataBusiness(getView(),compareResultMap,"RTA");
        reloadPageAndRecoverCache();
        getPageCache().put("isAdjustRta", "true");
        getPageCache().put("isCancelAdjustRta", null);
    }
    /**
     * Runs only while isAdjustRta is set, and swaps it for isCancelAdjustRta so the next save
     * writes "no". The cause text is filled only when the calibrated record's first entry says
     * "yes"; otherwise an empty cause is passed on.
     */
    private void cancelAdjustRta(){
        if (getPageCache().get("isAdjustRta") == null)
            return;
        getPageCache().put("isAdjustRta", null);
        getPageCache().put("isCancelAdjustRta", "true");
        Map<String,String> compareResultMap=createCompareResultMap("canceladjust");
        DynamicObject auditedDeclareThanDraft = getAuditedDeclareThanDraft("yes", "C", getDraftId());
        String cause="";
        if (!ObjectUtils.isEmpty(auditedDeclareThanDraft) && !ObjectUtils.isEmpty(auditedDeclareThanDraft.getDynamicObjectCollection("entryentity")) &&
                "yes".equals(auditedDeclareThanDraft.getDynamicObjectCollection("entryentity").get(0).getString("isadjuest")))
            cause=ResManager.loadKDString("取消RTA","ItpDeclarationEditMultiPlugin_16","taxc-itp",new Object[0]);
        ItpMultiDeclareReportBussiness.changeDataBusiness(getView(),compareResultMap,cause);
        reloadPageAndRecoverCache();
    }
    /**
     * Opens the comparison tables of the year before skssqz, using the jtysbbd template that
     * matches the draft's template type. With several matches it opens a list filtered by the
     * first record's taxsystem, account-set type, org, status and period. With one match it opens
     * that record directly in a new tab, and with none it shows an error.
     */
    private void viewAdjustRta() {
        long org = this.getModel().getDataEntity().getLong("org.id");
        long taxationsys = this.getModel().getDataEntity().getLong("taxationsys.id");
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        if (ObjectUtils.isEmpty(org) || ObjectUtils.isEmpty(taxationsys)
                || ObjectUtils.isEmpty(skssqq)
                || ObjectUtils.isEmpty(skssqz)){
            this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成。", "ItpDeclarationEditMultiPlugin_35", "taxc-itp", new Object[0]));
            return;
        }
        Date yearDate = DateUtils.addYear(  this.getModel().getDataEntity().getDate("skssqz"), -1);
        String template="sdsjt_bd".equals(getTemplateType())?"jtysbbd_bd":"jtysbbd_jt";
        DynamicObject[] dataCollection = ProvisionDeclarationComparisonBusiness.getData(Long.valueOf(this.getView().getPageCache().get("taxationsys")), this.getModel().getDataEntity().getLong("org.id"), this.getPageCache().get("zt_type"), yearDate, template, "C", "yes");
        if (dataCollection.length > 1) {
            DynamicObject dynamicObject =  Arrays.stream(dataCollection)
                    .findFirst().orElse(null);
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bos_list");
            param.setBillFormId("itp_accrualdec_than_list");
            Map<String, Object> customParams = new HashMap<>(5);
            customParams.put("taxsystem", dynamicObject.getLong("taxsystem.id"));
            customParams.put("accountsettype", dynamicObject.getString("accountsettype"));
            customParams.put("org", dynamicObject.getLong("org.id"));
            customParams.put("orgid", dynamicObject.getLong("org.id"));
            customParams.put("billstatus", dynamicObject.getString("billstatus"));
            customParams.put("skssqq",DateUtils.format(dynamicObject.getDate("skssqq")));
            customParams.put("skssqz",DateUtils.format(dynamicObject.getDate("skssqz")));
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);


        } else if (dataCollection.length == 1) {
            DynamicObject auditedDeclareThanDraft =Arrays.stream(dataCollection)
                    .findFirst().orElse(null);
            FormShowParameter formShowParameter =ProvisionHyperlinkParamsEnum.JTYSBBD_JT.createFormShowParameter(auditedDeclareThanDraft);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(ResManager.loadKDString("计提与申报比对", "ItpDeclarationEditMultiPlugin_20", "taxc-itp", new Object[0]));

            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("没有查询到符合条件的计提与申报比对表。", "ItpDeclarationEditMultiPlugin_17", "taxc-itp", new Object[0]));
        }
    }
    /**
     * The four child-page cache maps are saved before the "edit" operation re-runs and are written
     * into the child cache fetched afterwards, so cell edits, remarks and show data survive the
     * reload. The event is "recalc" only when that flag is exactly "true", otherwise "adjustncs".
     */
    private  void reloadPageAndRecoverCache( ){
        IPageCache childPagecache = super.getChildPageCache();
        Map<String, String> updateMap = (Map<String, String>)TreeUtils.getCache(childPagecache, "updata_cellid", Map.class);
        Map<String, String> newData = (Map<String, String>)TreeUtils.getCache(childPagecache, "updata_cellid_save", Map.class);
        Map<String, String> remarkMap = (Map<String, String>)TreeUtils.getCache(childPagecache, "remark_data", Map.class);
        Map<String, String> showAllMap = (Map<String, String>)TreeUtils.getCache(childPagecache, "showData", Map.class);
        String customEvent="adjustncs";
        if (getPageCache().get("recalc") !=null && "true".equals(getPageCache().get("recalc")))
            customEvent="recalc";
        operationSbb("edit", Boolean.FALSE,customEvent);
        childPagecache = super.getChildPageCache();
        TreeUtils.putCache(childPagecache, "updata_cellid", updateMap);
        TreeUtils.putCache(childPagecache, "updata_cellid_save", newData);
        TreeUtils.putCache(childPagecache, "remark_data", remarkMap);
        TreeUtils.putCache(childPagecache, "showData", showAllMap);
    }
    /**
     * Copies the current key, both caches and the cache key into a QueryBussinessVo.
     * ItpDraftAdjustBussiness.adjust then fills the result map in place for the given operation.
     */
    private Map<String,String> createCompareResultMap( String operationType){
        Map<String,String>result=new HashMap<>(2);
        ItpDraftAdjustBussiness adjustBussiness = new ItpDraftAdjustBussiness();
        QueryBussinessVo vo=new QueryBussinessVo();
        vo.setTemplatetype(getTemplateType());
        vo.setOrgId(getModel().getDataEntity().getLong("org.id"));
        vo.setSkssqq(getModel().getDataEntity().getDate("skssqq"));
        vo.setSkssqz(getModel().getDataEntity().getDate("skssqz"));
        vo.setTaxsystem(getModel().getDataEntity().getLong("taxationsys.id"));
        vo.setAccounttype( getModel().getDataEntity().getString("zt_type"));
        vo.setChildrenPagecache(super.getChildPageCache());
        vo.setiPageCache(getPageCache());
        vo.setTemplatetype(getTemplateType());
        vo.setCacheKey(getCacheKey());
        adjustBussiness.adjust(result,vo,operationType);
        return  result;
    }
    /**
     * Concatenates orgid, both dates, taxationsys, zt_type and "_declareData" with no separators.
     * For orgid "100", taxationsys "1" and zt "bdzt" it gives "100" + start + end +
     * "1bdzt_declareData". The dates are parsed and re-formatted, so the key uses
     * DateUtils.format's form. clientCallBackMethod builds the same prefix with "_declareRequest",
     * so the two must stay in step.
     */
    private String getCacheKey() {
        Long orgId=Long.valueOf(getPageCache().get("orgid"));
        Date skssqq=DateUtils.stringToDate(getPageCache().get("skssqq"));
        Date skssqz=DateUtils.stringToDate(getPageCache().get("skssqz"));
        Long taxationsysId=Long.valueOf(getPageCache().get("taxationsys"));
        String zt=getPageCache().get("zt_type");
        return orgId+DateUtils.format(skssqq)+DateUtils.format(skssqz)+taxationsysId+zt+"_declareData";
    }
    /**
     * Blocks adjusting when a later draft exists in the same year, or when no comparison record
     * was found. For "canceladjust" on a record with entries, it sets isAdjustRta unless a cancel
     * is already pending, so cancelAdjustRta does not return early.
     */
    private boolean checkAdjustRta(String key,DynamicObject dynamicObject){
        if(checkIsexistAfterInterval()) {
            getView().showErrorNotification(ResManager.loadKDString("本年后续期间已存在底稿，为保持连续期间数据继承一致，请先删除本年后续期间的底稿。", "ItpDeclarationEditMultiPlugin_18", "taxc-itp", new Object[0]));
            return false;
        }
        if(ObjectUtils.isEmpty(dynamicObject)){
            getView().showErrorNotification(ResManager.loadKDString("没有查询到符合条件的计提与申报比对表。","ItpDeclarationEditMultiPlugin_17","taxc-itp",new Object[0]));
            return false;
        }
        if("canceladjust".equals(key)&&!ObjectUtils.isEmpty(dynamicObject.getDynamicObjectCollection("entryentity"))&& getPageCache().get("isCancelAdjustRta") == null)
            getPageCache().put("isAdjustRta", "true");
        return true;
    }

    /**
     * Looks for a draft of the same org, template and declare-main filter whose start is on or
     * after this draft's end and before the first day of the next year. A draft starting on the
     * same day as this one ends also counts.
     */
    private boolean checkIsexistAfterInterval() {
        Date skssqz=getModel().getDataEntity().getDate("skssqz");
        Date firstDateOfLastYear=DateUtils.getFirstDateOfYear(DateUtils.addYear(skssqz,1));
        QFilter qFilter = getUniversalQfilter().and("skssqq", ">=", skssqz).and("skssqq", "<", firstDateOfLastYear);
        qFilter.and("templatetype","=",getTemplateType());
        return QueryServiceHelper.exists(MultiTableEnum.TSD001.getDeclareMainTable(), new QFilter[] { qFilter });
   }
    /**
     * getDeclareMainQueryParams builds a new filter on each call, so adding the org condition here
     * does not change any other caller's filter.
     */
    private QFilter getUniversalQfilter() {
        QFilter Qfilter=getDeclareMainQueryParams();
        return Qfilter.and("org", "=", getView().getModel().getDataEntity().getLong("org.id"));
   }
    /**
     * doAfterSuccessSave treats -1 from this lookup as "no draft" and writes nothing.
     */
    private long getDraftId() {
       return ItpDraftBussiness.getDraftId(getTemplateType(),
               getModel().getDataEntity().getDate("skssqq"),
               getModel().getDataEntity().getDate("skssqz"),getUniversalQfilter());
  }
    /**
     * Returns only the record part of the lookup, or null when the lookup yields no entry. The id
     * passed to the business call is always a fresh getDraftId(), not the draftId argument.
     */
    private DynamicObject getAuditedDeclareThanDraft(String adjustStatus,String status,Long draftId){
        Date skssqz=getModel().getDataEntity().getDate("skssqz");
        Long taxationsysId=getView().getModel().getDataEntity().getLong("taxationsys.id");
        String zt_type =getModel().getDataEntity().getString("zt_type");
        Long orgId=getView().getModel().getDataEntity().getLong("org.id");
        Map.Entry<Integer, DynamicObject> mapEntry = ItpDraftBussiness.getAuditedDeclareThanDraft(getTemplateType(), skssqz, taxationsysId, orgId,
                zt_type,adjustStatus,status,getDraftId());
        if (ObjectUtils.isEmpty(mapEntry))
            return null;
       return  ItpDraftBussiness.getAuditedDeclareThanDraft(getTemplateType(), skssqz, taxationsysId, orgId,
                zt_type,adjustStatus,status,getDraftId()).getValue();
    }
    /**
     * Returns the whole entry: its key counts matching records and its value is the record, as
     * afterDoOperation reads them.
     */
    private Map.Entry<Integer, DynamicObject> getAllAuditedDeclareThanDraft(String adjustStatus,String status,Long draftId){
        Date skssqz=getModel().getDataEntity().getDate("skssqz");
        Long taxationsysId=getView().getModel().getDataEntity().getLong("taxationsys.id");
        String zt_type =getModel().getDataEntity().getString("zt_type");
        Long orgId=getView().getModel().getDataEntity().getLong("org.id");
        return ItpDraftBussiness.getAuditedDeclareThanDraft(getTemplateType(), skssqz, taxationsysId, orgId,
                zt_type,adjustStatus,status,getDraftId());
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("recalc".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                getPageCache().put("isCancelAdjustRta", null);
                getPageCache().put("isAdjustRta", null);
                getPageCache().put("recalc", "true");
            }
        } else if ("adjustncs".equals(callBackId) &&
                e.getResult() == MessageBoxResult.Yes) {
            adjustRta();
        }
    }
    /**
     * Called with the sheet's cell values. It finds the cached request model under the
     * "_declareRequest" key and recomputes the summary fields through calStaticData. After a
     * "recalc" or "edit" request it also records three cell values as JSON in fixValuecache. An
     * "edit" request enables the adjust buttons.
     */
    public void clientCallBackMethod(Map<String, String> dataMap,String sheetid){
        Long orgId=Long.valueOf(getPageCache().get("orgid"));
        Date skssqq=DateUtils.stringToDate(getPageCache().get("skssqq"));
        Date skssqz=DateUtils.stringToDate(getPageCache().get("skssqz"));
        Long taxationsysId=Long.valueOf(getPageCache().get("taxationsys"));
        String zt=getPageCache().get("zt_type");
        String cacheKey=orgId+DateUtils.format(skssqq)+DateUtils.format(skssqz)+taxationsysId+zt+"_declareRequest";
        DeclareRequestModel requestModel=TreeUtils.getCache(getPageCache(),cacheKey,DeclareRequestModel.class);
        calStaticData(dataMap,requestModel==null?"query":requestModel.getCustomEvent());
        if(requestModel!=null&&("recalc".equals(requestModel.getCustomEvent())||"edit".equals(requestModel.getCustomEvent()))) {
            Map<String, String> map = new HashMap<>(3);
            // Each key missing from dataMap, or mapped to an empty string, is stored as "0.00";
            // others keep their text. For example a value of "" becomes "0.00", and "12.5" stays
            // "12.5".
            List<String> list = Arrays.asList("ggxcfjs_jyqndljjzkce#je", "gyxjzzcxekcjs_yqndjzkkcdjze#gyxjzzcxekcjs_je", "zgjyjfjs_yqndjzkce#zgjyjfjs_je");
            list.stream().forEach(o -> {
                if (dataMap.containsKey(o)) {
                    String value = "".equals(dataMap.get(o)) ? "0.00" : dataMap.get(o);
                    map.put(o, value);
                } else {
                    map.put(o, "0.00");
                }
            });
            getPageCache().put("fixValuecache", JSONObject.toJSONString(map));
            if ("edit".equals(requestModel.getCustomEvent()))
                setEnableAdjuestItems(true);
        }
    }
    /**
     * Values sent with the declaration request; setRequestModel merges them into the request's
     * extend params. taxtype "3" matches the 3L tax type used in every plan lookup here.
     * isadjustperiod is sent as "1" or "0", and createtime is Date.toString() of the moment of the
     * call.
     */
    protected Map<String, String> getBizParams() {
        HashMap<String, String> bizParamsMap = new HashMap<>(4);
        bizParamsMap.put("billno", getView().getPageCache().get("number"));
        bizParamsMap.put("taxsystem",getView().getPageCache().get("taxationsys"));
        bizParamsMap.put("accountsettype",getView().getPageCache().get("zt_type"));
        bizParamsMap.put("billstatus", getView().getPageCache().get("papers_status"));
        bizParamsMap.put("remarks",getModel().getDataEntity().getString("comment"));
        bizParamsMap.put("createtime", new Date().toString());
        bizParamsMap.put("taxtype", "3");
        bizParamsMap.put("taxareagroup", ItpJtPlanBussiness.getProvisionTaxareagroup(getModel().getDataEntity().getLong("org.id"), getModel().getDataEntity().getLong("taxationsys.id"), 3L, getModel().getDataEntity().getString("zt_type"), getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz")));
        bizParamsMap.put("draftpurpose", "sjjt");
        bizParamsMap.put("isadjustperiod",getModel().getDataEntity().getBoolean("isadjustperiod")?"1":"0");
        bizParamsMap.put("adjustperiod",getModel().getDataEntity().getString("adjustperiod"));
        return bizParamsMap;
    }

    /**
     * Reads the key from the page cache, not the model, so it reflects the values last mirrored by
     * propertyChanged or initPeriod.
     */
    private void calStaticData(Map<String, String> dataMap,String customEvent){
        Long orgId=Long.valueOf(getPageCache().get("orgid"));
        Date skssqq=DateUtils.stringToDate(getPageCache().get("skssqq"));
        Date skssqz=DateUtils.stringToDate(getPageCache().get("skssqz"));
        Long taxationsysId=Long.valueOf(getPageCache().get("taxationsys"));
        String zt=getPageCache().get("zt_type");
        calculateEtr(orgId,skssqq,skssqz,taxationsysId,zt);
    }
    @Override
    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        Long orgId = getModel().getDataEntity().getLong("org.id");
        long taxationsysId = getModel().getDataEntity().getLong("taxationsys.id");
        String ztType =  getModel().getDataEntity().getString("zt_type");
        boolean isadjustperiod = getModel().getDataEntity().getBoolean("isadjustperiod");
        if (ObjectUtils.isEmpty(orgId) ||
                ObjectUtils.isEmpty(startDate) ||
                ObjectUtils.isEmpty(endDate))return false;
        Integer taxlossyear= ItpTaxLossDraftBussiness.calculate(orgId,taxationsysId,endDate);
        if(ObjectUtils.isEmpty(taxlossyear)){
            getView().showTipNotification(ResManager.loadKDString("当前税务组织未维护税亏设置或不在有效期内，请维护后再编制。", "ItpDeclarationEditMultiPlugin_31", "taxc-itp", new Object[0]));
            return Boolean.FALSE;
        }
        DynamicObject isexistobj = ItpDraftBussiness.queryDraftInfo(orgId, startDate, endDate,getDeclareMainQueryParams());
        if (isexistobj != null) {
            getModel().setValue("comment", isexistobj.getString("remarks"));
            getPageCache().put("comment", isexistobj.getString("remarks"));
            return Boolean.TRUE;
        }
        if (!isadjustperiod){
            boolean checkDate = checkDate(startDate, endDate);
            if (!checkDate) return checkDate;
            boolean ischeckresult = isAnIntersection(orgId,taxationsysId, startDate, endDate, ztType, isadjustperiod);
            if (!ischeckresult) {
                getView().showTipNotification(
                        String.format((ResManager.loadKDString("计提底稿的计提期间不允许存在交集。", "ItpDeclarationEditMultiPlugin_9", "taxc-itp", new Object[0]))));
                return ischeckresult;
            }
        }
        getModel().setValue("comment", "");
        getPageCache().put("comment", "");
        return Boolean.TRUE;
    }
    /**
     * Checks run in order and stop at the first failure, each with its own tip. For example, a
     * start on the 15th fails the first check, an end that is not the month's last day fails the
     * second, and a range that ends in the next year fails the third. Dates are compared through
     * their formatted strings rather than as Date instances. The last step is the plan cycle
     * check.
     */
    private boolean checkDate(Date startDate, Date endDate) {
        Date startDay = DateUtils.getFirstDateOfMonth(startDate);
        Date lastDay = DateUtils.getLastDateOfMonth(endDate);
        boolean ischeckresult = DateUtils.format(startDate).equals(DateUtils.format(startDay));
        if (!ischeckresult) {
            getView().showTipNotification(ResManager.loadKDString("起始日期必须为月份第一天。", "ItpDeclarationEditMultiPlugin_1", "taxc-itp", new Object[0]));
            return ischeckresult;
        }
        ischeckresult = DateUtils.format(endDate).equals(DateUtils.format(lastDay));
        if (!ischeckresult) {
            getView().showTipNotification(ResManager.loadKDString("截止日期必须为月份最后一天。", "ItpDeclarationEditMultiPlugin_2", "taxc-itp", new Object[0]));
            return ischeckresult;
        }
        ischeckresult = (DateUtils.getYearOfDate(endDate) - DateUtils.getYearOfDate(startDate) == 0);
        if (!ischeckresult) {
            getView().showTipNotification(ResManager.loadKDString("计提区间不允许跨年。", "ItpDeclarationEditMultiPlugin_3", "taxc-itp", new Object[0]));
            return ischeckresult;
        }
        return checkJtplanAndDate(startDate, endDate);
    }
    /**
     * Creates the extend-params map when the request has none and merges getBizParams into it. It
     * also sets the taxation system id from the model, or null when none is set. Refresh requests
     * also receive the fetch configuration from ItpFetchDataBussiness.
     */
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (extendParams == null)
            extendParams = new HashMap<>(1);
        extendParams.putAll(getBizParams());
        requestModel.setExtendParams(extendParams);
        DynamicObject taxationsys = (DynamicObject)getModel().getValue("taxationsys");
        requestModel.setTaxationsys((taxationsys == null) ? null : (Long)taxationsys.getLong("id"));
        if (requestModel.getRefresh()) {
            requestModel.getBusinessMap().putAll(ItpFetchDataBussiness.getFetchConfigParams(requestModel));
        }
        return requestModel;
    }
    /**
     * Reads each custom param null-safely: absent strings become null, an absent adjustperiod
     * becomes "" and an absent isadjustperiod becomes false. It returns the same map it was given.
     */
    protected Map<String,Object> paraCustomParams(Map<String,Object> customParams){
        String number = (null == customParams.get("billno")) ? null : customParams.get("billno").toString();
        String zt_type = (null == customParams.get("zt_type")) ? null : customParams.get("zt_type").toString();
        String papers_status = (null == customParams.get("papers_status")) ? null : customParams.get("papers_status").toString();
        String comment = (null == customParams.get("comment")) ? null : customParams.get("comment").toString();
        String taxtionsysId = (null == customParams.get("taxationsys")) ? null : customParams.get("taxationsys").toString();
        boolean isadjustperiod=null == customParams.get("isadjustperiod")?false:(boolean)customParams.get("isadjustperiod");
        String adjustperiod = (null == customParams.get("adjustperiod")) ? "" :customParams.get("adjustperiod").toString();
        setViewFiledVule(number,zt_type,papers_status,comment,taxtionsysId,isadjustperiod,adjustperiod);
        return customParams;
    }

    /**
     * A null papers_status is shown and cached as "A". adjustperiod is written only for adjustment
     * drafts; other drafts get the field hidden instead.
     */
    private void setViewFiledVule(String number, String zt_type, String papers_status, String comment,
                                 String taxtionsysId, boolean isadjustperiod, String adjustperiod) {
        getModel().setValue("number",number);
        getPageCache().put("number",number);
        getModel().setValue("zt_type",zt_type);
        getPageCache().put("zt_type",zt_type);
        getModel().setValue("papers_status",null==papers_status?"A":papers_status);
        getPageCache().put("papers_status",null==papers_status?"A":papers_status);
        getModel().setValue("comment", comment);
        getPageCache().put("comment", comment);
        getModel().setValue("taxationsys",taxtionsysId);
        getPageCache().put("taxationsys",String.valueOf(taxtionsysId));
        getModel().getDataEntity().set("isadjustperiod",isadjustperiod);
        if (isadjustperiod)getModel().getDataEntity().set("adjustperiod",adjustperiod);
        else
            getView().setVisible(false, new String[] { "adjustperiod" });
    }
    /**
     * Filters declare-main records by cached taxationsys, cached zt_type and the adjustment flag,
     * and by adjustperiod only when the flag is on. For example, a non-adjustment draft with
     * taxationsys 1 and "bdzt" matches taxsystem=1, accountsettype=bdzt and isadjustperiod=false.
     * The cached taxationsys must parse as a long.
     */
    protected QFilter getDeclareMainQueryParams(){
        Long taxationsysId=Long.valueOf(getView().getPageCache().get("taxationsys"));
        String zt=getPageCache().get("zt_type");
        QFilter extendQflters = new QFilter("taxsystem", "=", taxationsysId);
        extendQflters.and("accountsettype","=",zt);
        boolean isadjustperiod = getModel().getDataEntity().getBoolean("isadjustperiod");
        extendQflters.and("isadjustperiod","=",isadjustperiod);
        if (isadjustperiod){
            String adjustperiod = getModel().getDataEntity().getString("adjustperiod");
            extendQflters.and("adjustperiod","=",adjustperiod);
        }
        return extendQflters;
    }
    /**
     * The new number is written to the data entity and the change flag reset, so generating a
     * number alone does not leave the form marked as modified.
     */
    private void getBillNumber(String sksqq, String sksqz) {
        String cnumber = ItpDraftEncodingBussiness.createBillNumber(MultiTableEnum.TSD001.getDeclareMainTable(),
                getModel().getDataEntity().getString("org.id"),
                getTemplateType(), sksqq, sksqz,getDeclareMainQueryParams());
        getModel().getDataEntity().set("number", cnumber);
        getView().updateView("number");
        getModel().setDataChanged(Boolean.FALSE);
        getPageCache().put("number", cnumber);
    }
    /**
     * No draft for the current key caches status "A" and asks for a data refresh. An existing
     * draft caches its billstatus and loads without refreshing.
     */
    private boolean isNeedRefresh() {
        DynamicObject dynamicObject = ItpDraftBussiness.queryDraftInfo(getModel().getDataEntity().getLong("org.id"),
                getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"),getDeclareMainQueryParams());
        if (dynamicObject == null) {
            getView().getPageCache().put("papers_status", "A");
            return true;
        }
        getView().getPageCache().put("papers_status", dynamicObject.getString("billstatus"));
        return false;
    }
    private static Map<String, Date> preTaxPeriod(String provisionPeriod,Date now) {
       return ItpJtPlanBussiness.preTaxPeriod(provisionPeriod,now);
   }
    /**
     * Inverts the business result: true means the period overlaps no other draft. Callers show the
     * overlap tip on false.
     */
    private boolean isAnIntersection(Long orgId, Long taxsystemId, Date sksqq, Date sksqz, String zt,
                                     boolean isadjustperiod)  {
        return !ItpDraftBussiness.isAnIntersection(MultiTableEnum
                .getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), orgId, taxsystemId,
                sksqq, sksqz, zt,getTemplateType(),isadjustperiod);
    }
    /**
     * The comment is editable only in "edit"; any other operation type also disables both adjust
     * buttons.
     */
    protected void setExtendControllsStatus(String operationType){
        if("edit".equals(operationType)) {
            this.getView().setEnable(Boolean.TRUE,new String[]{"comment"});
        } else {
            this.getView().setEnable(Boolean.FALSE,new String[]{"comment"});
            setEnableAdjuestItems(false);
        }
    }
    private void setEnableAdjuestItems(boolean enable){
        this.getView().setEnable(enable, new String[] { "adjustncs" });
        this.getView().setEnable(enable, new String[] { "canceladjust" });
    }
    @Override
    public void enableSubmitBtn(){
        super.enableSubmitBtn();
        this.getView().setVisible(true,new String[]{"adjustncs"});
    }
    /**
     * The comment is editable only when the status is none of "A", "B" or "C". A "new" status
     * hides adjustncs and shows adjustperiod according to the flag; any other status shows
     * adjustncs.
     */
    protected void setExtendsControlsByBillstatus(String billstatus){
        if (!"A".equals(billstatus) && !"B".equals(billstatus) && !"C".equals(billstatus))
            this.getView().setEnable(Boolean.TRUE,new String[]{"comment"});
        else
            this.getView().setEnable(Boolean.FALSE,new String[]{"comment"});
        if("new".equalsIgnoreCase(billstatus)) {
            getView().setVisible(false, new String[] { "adjustncs" });
            getView().setVisible(getModel().getDataEntity().getBoolean("isadjustperiod"), new String[] { "adjustperiod" });
        }else {
            getView().setVisible(true, new String[] { "adjustncs" });
        }
    }

    @Override
    public void save() {
        Object comment = getModel().getValue("comment");
        if (comment!=null && comment.toString().length()>2000)
            return ;
        String number = this.getPageCache().get("number");
        Long orgId = Long.valueOf(this.getPageCache().get("orgid"));
        List<Long> allPermOrgs = ItpTaxOrgCommonBusiness.getAllPermOrgs(this.getView(), PermItemConst.EDIT);
        if (!allPermOrgs.contains(orgId))
            return;
        Long taxsystem = Long.valueOf(this.getPageCache().get("taxationsys"));
        Date skssq = (Date)this.getModel().getValue("skssqq");
        Date skssz = (Date)this.getModel().getValue("skssqz");
        String zt = this.getPageCache().get("zt_type");
        boolean isadjustperiod = getModel().getDataEntity().getBoolean("isadjustperiod");
        if (!isadjustperiod){
            boolean isCheck = this.checkJtplanAndDate(skssq, skssz);
            if (!isCheck)
                return;
        }
        String templateType = getTemplateType();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(),
                "id,org,number,skssqq,skssqz,taxsystem,accountsettype",
                new QFilter[] { (new QFilter("org", "=", orgId)).and("skssqq", "=", skssq).and("skssqz", "=", skssz).
                        and("accountsettype", "=", zt).and("templatetype","=",templateType)});
        // Only one taxation system may own an org, period, account-set type and template
        // combination, so a match on a different taxsystem stops the save.
        if (obj != null &&
                taxsystem.longValue() != obj.getLong("taxsystem.id")) {
            this.getView().showErrorNotification(ResManager.loadKDString("同一个组织同一计提期间下只能有一个税收制度。", "ItpDeclarationEditMultiPlugin_34", "taxc-itp", new Object[0]));
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(),
                "id,org,number,skssqq,skssqz,taxsystem,accountsettype",
                new QFilter[] { new QFilter("billno", "=", number) });
        if (dynamicObject == null) {
            boolean intersection = this.isAnIntersection(orgId, taxsystem, skssq, skssz, zt,isadjustperiod);
            if (!intersection) {
                getView().showTipNotification(
                        String.format((ResManager.loadKDString("计提底稿的计提期间不允许存在交集。", "ItpDeclarationEditMultiPlugin_9", "taxc-itp", new Object[0]))));
                return;
            }
        }
        super.save();
    }
    /**
     * With a plan, returns whether DateUtils.validDateRange accepts the range for its period, and
     * names the required cycle in the error otherwise. Without a plan it shows the no-plan error
     * and returns false, since ischeckresult is still true at that point.
     */
    private boolean checkJtplanAndDate(Date startDate, Date endDate)  {
        boolean ischeckresult = true;
        Long orgId = getModel().getDataEntity().getLong("org.id");
        Long taxationsysId=getModel().getDataEntity().getLong("taxationsys.id");
        String zt = getModel().getDataEntity().getString("zt_type");
        String provisionPeriod = ItpJtPlanBussiness.getProvisionPeriod(orgId, taxationsysId, 3L, zt, startDate, endDate);
        if (provisionPeriod != null) {
            ischeckresult = DateUtils.validDateRange(provisionPeriod, startDate, endDate);
            if(!ischeckresult){
                getView().showErrorNotification(
                        String.format((ResManager.loadKDString("当前组织的计提周期为%s,请修改计提期间。", "ItpDeclarationEditMultiPlugin_4", "taxc-itp", new Object[0])),cycleMap.get(provisionPeriod)));
                return  ischeckresult;
            }
            return ischeckresult;
        }
        getView().showErrorNotification(
                String.format((ResManager.loadKDString("当前组织无可用计提方案。", "ItpDeclarationEditMultiPlugin_22", "taxc-itp", new Object[0]))));
        return !ischeckresult;
    }

    /**
     * Acts only when an adjust or cancel flag is pending after a save. Adjusting looks up the
     * comparison record with status "no" and marks it "yes" with the current time and this draft's
     * id. Cancelling looks up the "yes" record and marks it "no" with a null time and draft id 0.
     * The first entry is updated, or a first entry with seq 1 is added. Both flags are cleared
     * even when no record was found.
     */
    protected void doAfterSuccessSave() {
        if(getPageCache().get("isAdjustRta")!=null||getPageCache().get("isCancelAdjustRta")!=null) {
            String isadjuest=getPageCache().get("isAdjustRta")!=null?"yes":"no";
            Date adjuestdate=getPageCache().get("isAdjustRta")!=null?new Date():null;
            DynamicObject dyn= getAuditedDeclareThanDraft("yes".equals(isadjuest)?"no":"yes", "C", getDraftId());
            long draftId=getDraftId();
            if (!ObjectUtils.isEmpty(dyn) && draftId != -1) {
                if("no".equals(isadjuest))draftId=0L;
                if (!ObjectUtils.isEmpty(dyn) && !ObjectUtils.isEmpty(dyn.getDynamicObjectCollection("entryentity"))) {
                    dyn.getDynamicObjectCollection("entryentity").get(0).set("isadjuest", isadjuest);
                    dyn.getDynamicObjectCollection("entryentity").get(0).set("adjuestdate", adjuestdate);
                    dyn.getDynamicObjectCollection("entryentity").get(0).set("draftid",draftId);
                }else {
                    DynamicObjectCollection collection=dyn.getDynamicObjectCollection("entryentity");
                    DynamicObject dy= collection.addNew();
                    dy.set("seq",1);
                    dy.set("isadjuest", isadjuest);
                    dy.set("adjuestdate", adjuestdate);
                    dy.set("draftid",draftId);
                    dyn.set("entryentity",collection);
                }
                SaveServiceHelper.save(new DynamicObject[] { dyn});

            }
             getPageCache().put("isAdjustRta",null);
             getPageCache().put("isCancelAdjustRta",null);
        }
    }
    /**
     * Joins org, taxation system, both dates, zt_type and template type with underscores, for
     * example "100_1_<start>_<end>_bdzt_sdsjt_bd". Org, taxation system and zt_type come from the
     * page cache; the dates come from the model.
     */
    public String getUniKey() {
        logger.info("getUniKey");
        String orgId=getPageCache().get("orgid");
        String taxsystem=getPageCache().get("taxationsys");
        String skssq=DateUtils.format((Date)getModel().getValue("skssqq"));
        String skssz=DateUtils.format((Date)getModel().getValue("skssqz"));
        String zt=getPageCache().get("zt_type");
        return String.format("%s_%s_%s_%s_%s_%s", orgId, taxsystem, skssq, skssz,zt,getTemplateType());
    }
    protected boolean viewDialog(){
        return Boolean.FALSE;
    }
    /**
     * Parses the cached showData JSON and reads three current values from it for the zt_type. Each
     * change is the current value minus a baseline from getEtrInfo, or minus 0.00 when no baseline
     * record exists. All six values are stored multiplied by 100. For example, a current yxsfl of
     * 0.25 against a baseline of 0.20 stores 25.00 and 5.00.
     */
    private void calculateEtr(Long orgId,Date skssqq,Date  skssqz,Long taxationsysId,String zt){
        Map  map= JSONObject.parseObject( getPageCache().getAll().get("showData"), Map.class);
        DynamicObject etrInfo = getEtrInfo(orgId,skssqq,skssqz,taxationsysId,zt);
        BigDecimal jsnyxsfl_tb=new BigDecimal("0.00");
        BigDecimal jsndqsdsfy_tb =new BigDecimal("0.00");
        BigDecimal jsndysdsfy_tb=new BigDecimal("0.00");
        if (etrInfo!=null){
            jsnyxsfl_tb=etrInfo.getBigDecimal("jsnyxsfl");
            jsndqsdsfy_tb=etrInfo.getBigDecimal("jsndqsdsfy");
            jsndysdsfy_tb=etrInfo.getBigDecimal("jsndysdsfy");
        }
        BigDecimal yxsfl=getYxsfl(map);
        BigDecimal jsnyxsfl=getJsnyxsfl(yxsfl,jsnyxsfl_tb);
        BigDecimal dqsdsfy =getDqsdsfy(map);
        BigDecimal jsndqsdsfy=getJsndqsdsfy(dqsdsfy,jsndqsdsfy_tb);
        BigDecimal dysdsfy =getDysdsfy(map);
        BigDecimal jsndysdsfy =getJsndysdsfy(dysdsfy,jsndysdsfy_tb);
        getModel().setValue("yxsfl",yxsfl.multiply(BigDecimal.valueOf(100)));
        getModel().setValue("jsnyxsfl",jsnyxsfl.multiply(BigDecimal.valueOf(100)));
        getModel().setValue("dqsdsfy",dqsdsfy.multiply(BigDecimal.valueOf(100)));
        getModel().setValue("jsndqsdsfy",jsndqsdsfy.multiply(BigDecimal.valueOf(100)));
        getModel().setValue("dysdsfy",dysdsfy.multiply(BigDecimal.valueOf(100)));
        getModel().setValue("jsndysdsfy",jsndysdsfy.multiply(BigDecimal.valueOf(100)));

    }
    private DynamicObject getEtrInfo(Long orgId,Date skssqq,Date skssqz,Long taxationsysId,String zt){
        return ItpDeclareReportEtrBussiness.getEtrInfo(orgId,skssqq,skssqz,taxationsysId,zt);
    }
    private BigDecimal getYxsfl(Map  map){
        return ItpDeclareReportEtrBussiness.getCellValue(map,getModel().getDataEntity().getString("zt_type") );
    }
    /**
     * The change is the current value minus the baseline, with no rounding or rescaling before the
     * ×100 in calculateEtr.
     */
    private BigDecimal getJsnyxsfl(BigDecimal yxsfl,BigDecimal yxsfl_tb){
        return yxsfl.subtract(yxsfl_tb);
    }
    private BigDecimal getDqsdsfy(Map  map){
        return ItpDeclareReportEtrBussiness.getDqsdsfy(map,getModel().getDataEntity().getString("zt_type") );
    }
    /**
     * Same current-minus-baseline rule, applied to dqsdsfy.
     */
    private BigDecimal getJsndqsdsfy(BigDecimal dqsdsfy,BigDecimal dqsdsfy_tb){
        return dqsdsfy.subtract(dqsdsfy_tb);
    }
    private BigDecimal getDysdsfy(Map  map){
        return ItpDeclareReportEtrBussiness.getDysdsfy(map,getModel().getDataEntity().getString("zt_type") );
    }
    /**
     * Same current-minus-baseline rule, applied to dysdsfy.
     */
    private BigDecimal getJsndysdsfy(BigDecimal dysdsfy,BigDecimal dysdsfy_tb){
        return dysdsfy.subtract(dysdsfy_tb);
    }
}
