/*
 * Drives a form that compares accrued tax with declared figures for one organization, taxation
 * system, account-set type, comparison type and year-long period, and loads or refreshes the
 * report for that combination. The current choices live in both the data model and the page cache,
 * and the query builders read several of them back from the cache, so a cache key must be written
 * before any filter that parses it is built. initPeriod fills defaults when the form opens.
 * propertyChanged reacts to each edit by recomputing the bill number, possibly correcting the
 * comparison type, and reloading data. save runs a chain of uniqueness and prerequisite checks
 * before handing off to the base class.
 */
package kd.taxc.itp.formplugin.jtysbthan;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.itp.business.fetchdata.ItpJtThanFetchDataBussiness;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;
import kd.taxc.itp.common.constant.PermItemConst;

/**
 * 计提与申报比对插件
 */
public class AccrualDeclareThanMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {

    /**
     * The template depends only on the account-set type: "jtzt" in any letter case gives
     * jtysbbd_jt, and anything else, null included, gives jtysbbd_bd. Because templatetype is part
     * of every stored-record filter here, switching the account-set type also switches which saved
     * comparison tables match.
     */
    @Override
    public String getTemplateType() {
        return "jtzt".equalsIgnoreCase((String) this.getModel().getValue("zt_type"))
                ? "jtysbbd_jt" : "jtysbbd_bd";
    }

    @Override
    protected String[] getTaxLimits() {
        return new String[]{"year"};
    }

    @Override
    protected String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    public void init() {
    }

    @Override
    public String getTaxType() {
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        // The base listeners are registered first. This plugin is then attached as the F7 listener
        // of both the org and taxationsys lookups, so beforeF7Select can restrict what they offer.
        super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxationsys = this.getControl("taxationsys");
        taxationsys.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        //新建后设置
        super.afterCreateNewData(e);
        // The custom params come from whoever opened the form. The orgid and skssqz cache entries
        // are read here only to be passed on.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String orgid = this.getPageCache().get("orgid");
        String endDate = this.getPageCache().get("skssqz");
        DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, endDate);
        // Any non-null value for the workflow key, even false, turns the checkisopenbyworkflow
        // field on.
        if (customParams.get("checkisopenbyworkflow") != null) {
            this.getModel().setValue("checkisopenbyworkflow", true);
        }

        // If no orgid has been cached yet, the parameter comes back as an empty string and the
        // comparison type field stays visible.
        String parameterValue = this.getJtsdshjsbdParamValue();
        // The field is hidden when the parameter is tsbd. This matches setDefaultComparisonType,
        // which shows it only when the parameter is fkbd.
        if ("tsbd".equalsIgnoreCase(parameterValue)) {
            this.getView().setVisible(false, new String[]{"comparisontype"});
        }
    }


    @Override
    public void initPeriod(IDataModel getModel, IPageCache getPageCache, String orgId, Map<String, Object> customParams) {
        // 初始化申报所属期起止
        this.initStartAndEndDate(Boolean.TRUE);
        // The defaults are taxation system id 1, the bdzt account-set type and papers status A.
        // Each one can be overridden below.
        String number = null;
        // 设置默认的 （默认税收制度）
        Long taxtionsysId = 1L;
        String zt_type = "bdzt";
        String papers_status = "A";

        getModel.setValue("zt_type", zt_type);
        getPageCache.put("zt_type", zt_type);

        // The preferred id 1 is kept only if it is among the valid taxation systems. Otherwise the
        // first valid id is used, and an empty list ends in the exception at the bottom.
        List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
        if (validTaxationsys.size() > 0) {
            if (!validTaxationsys.contains(taxtionsysId)) {
                taxtionsysId = validTaxationsys.get(0);
            }

            getModel.setValue("taxationsys", taxtionsysId);
            // The id is cached as text before createBillNumber runs further down, because
            // getDeclareMainQueryParams parses it from the cache with Long.valueOf.
            getPageCache.put("taxationsys", String.valueOf(taxtionsysId));

            Date startDate;
            Date endDate;
            // 只读打开时使用传入的期间，否则默认上个日历年
            if (Boolean.TRUE.equals(customParams.get("readonly"))) {
                startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
                endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
                // In read-only mode the papers status is taken from the caller as is, even when
                // null, instead of the default A.
                papers_status = (String) customParams.get("papers_status");
            } else {
                // The default period is the whole of the previous calendar year. For a form opened
                // in year N, the start is the first day of N-1 and the end is the last day of N-1.
                startDate = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1));
                endDate = DateUtils.getLastDateOfYear(startDate);
            }

            getPageCache.put("dateChanged", "false");
            getModel.setValue("papers_status", papers_status);
            getPageCache.put("papers_status", papers_status);
            getModel.setValue("skssqq", startDate);
            getModel.setValue("skssqz", endDate);

            getPageCache.put("skssqq", DateUtils.format(startDate));
            getPageCache.put("skssqz", DateUtils.format(endDate));

            // Only the fkbd parameter selects sdbd here. tsbd, any other value, and the empty
            // string returned when no org is cached all select sdhjbd.
            String parameterValue = this.getJtsdshjsbdParamValue();
            if ("fkbd".equalsIgnoreCase(parameterValue)) {
                this.getModel().setValue("comparisontype", "sdbd");
            } else {
                this.getModel().setValue("comparisontype", "sdhjbd");
            }

            // An existing stored record for this key gives back its bill number. Otherwise a new
            // number comes from the code rule service.
            number = createBillNumber(DateUtils.format(startDate), DateUtils.format(endDate));
            getModel.setValue("number", number);
            getPageCache.put("number", number);

        } else {
            throw new KDBizException(ResManager.loadKDString("无可用税收制度。", "AccrualDeclareThanMultiPlugin_0", "taxc-itp", new Object[0]));
        }
    }

    /**
     * 获取计提申报参数-计提申报设置比对参数值
     *
     * @return 参数值，未选择组织时为空串
     */
    private String getJtsdshjsbdParamValue() {
        // This returns an empty string when no organization is cached. Otherwise it reads the itp
        // parameter jtsdshjsbd scoped to that org id. A cached id that is not numeric makes
        // Long.parseLong throw.
        String orgId = this.getPageCache().get("orgid");
        if (orgId == null) {
            return "";
        }
        String parameterValue = (String) SystemParamUtil.getAppParameter("itp", "jtsdshjsbd", Long.parseLong(orgId));
        return parameterValue;
    }


    /**
     * The lookup covers the model's declaration main table for this org, type and period, narrowed
     * by the taxation system, account-set type and comparison type that getDeclareMainQueryParams
     * takes from the cache and the model.
     */
    private DynamicObject checkRecordIsexist(String maintable, String orgid, String type, String startDate, String endDate, QFilter qFilter) {

        DynamicObject dyo = YbnsrService.queryMultiDeclareMain(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), Long.parseLong(orgid), type, startDate, endDate, getDeclareMainQueryParams());
        return dyo;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The property name decides which filter is built. Properties other than org and
        // taxationsys leave qFilter null.
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = null;
        if ("org".equalsIgnoreCase(name)) {
            // The organization lookup tree is limited to taxpayer main orgs the user has
            // permission for, and the same filter is also applied to the list below.
            List<Long> isTaxpayerOrg = ItpTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            qFilter = new QFilter("id", "in", isTaxpayerOrg);
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
        } else if ("taxationsys".equalsIgnoreCase(name)) {
            // 税收制度
            qFilter = new QFilter("enable", "=", true);
            // The taxation system list shows only enabled entries that are also in the
            // valid-taxation-system list.
            List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            qFilter.and("id", "in", validTaxationsys);
        }
        // Setting the list filter runs for every property, so any other F7 that reaches this
        // listener gets a null list filter.
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Nothing is done without an app id or without any change entries. The branches below read
        // changeData[0] and assume it exists.
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }
        String name = e.getProperty().getName();

        // Each branch follows the same pattern: guard on org and period, update the cache,
        // recompute the bill number, let setDefaultComparisonType veto, then load data.
        if ("taxationsys".equalsIgnoreCase(name)) {
            // With no org chosen yet, only the new taxation system id is cached, so a later org
            // selection can build filters with it.
            if (null == this.getModel().getValue("org")) {
                this.getView().getPageCache().put("taxationsys", this.getModel().getDataEntity().getString("taxationsys.id"));
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "AccrualDeclareThanMultiPlugin_1", "taxc-itp", new Object[0]));
                return;
            }
            if (this.getModel().getDataEntity().getDate("skssqq") == null) {
                this.getView().getPageCache().put("taxationsys", this.getModel().getDataEntity().getString("taxationsys.id"));
                return;
            }
            DynamicObject taxationsys = (DynamicObject) this.getModel().getValue("taxationsys");
            String number = null;
            // The taxation system cannot be cleared. The old value's id is put back through
            // setValue.
            if (taxationsys == null) {
                this.getModel().setValue("taxationsys", ((DynamicObject) changeData[0].getOldValue()).getLong("id"));
                return;
            } else {
                number = taxationsys.getString("number");
                // Choosing the taxation system numbered "001" resets the period to the previous
                // calendar year, whatever period was set before.
                if ("001".equalsIgnoreCase(number)) {
                    Date startDate = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1));
                    Date endDate = DateUtils.getLastDateOfYear1(startDate);
                    this.getModel().setValue("skssqq", startDate);
                    this.getModel().setValue("skssqz", endDate);
                    this.getPageCache().put("skssqq", DateUtils.format(startDate));
                    this.getPageCache().put("skssqz", DateUtils.format(endDate));
                }
            }
            // The cache must hold the new id before getBillNumber, because createBillNumber
            // filters through getDeclareMainQueryParams, which reads taxationsys from the cache.
            this.getPageCache().put("taxationsys", taxationsys.getString("id"));
            this.getBillNumber(DateUtils.format((Date) this.getModel().getValue("skssqq")), DateUtils.format((Date) this.getModel().getValue("skssqz")));
            // setDefaultComparisonType returns true after it has replaced the comparison type. The
            // branch then stops here, so no data is loaded for the type that was just replaced.
            if (setDefaultComparisonType(((DynamicObject) this.getModel().getValue("org")).getLong("id"), this.getModel().getValue("zt_type"),
                    this.getModel().getValue("skssqq"), this.getModel().getValue("skssqz"), String.valueOf(this.getModel().getValue("comparisontype")),
                    this.getTemplateType(), ((DynamicObject) changeData[0].getNewValue()).getLong("id"))) {
                return;
            }
            // The refresh flag from isNeedRefresh is true only when no stored record matches the
            // full current key.
            this.loadData(DateUtils.stringToDate(this.getPageCache().get("skssqq")), DateUtils.stringToDate(this.getPageCache().get("skssqz")), true, this.isNeedRefresh());
        } else if ("zt_type".equalsIgnoreCase(name)) {
            if (null == this.getModel().getValue("org")) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "AccrualDeclareThanMultiPlugin_1", "taxc-itp", new Object[0]));
                return;
            }
            if (this.getModel().getDataEntity().getDate("skssqq") == null || this.getModel().getDataEntity().get("taxationsys") == null) {
                return;
            }
            // The new account-set type is cached before the bill number is computed, because
            // getDeclareMainQueryParams reads zt_type from the cache.
            this.getPageCache().put("zt_type", (String) this.getModel().getValue("zt_type"));
            this.getBillNumber(DateUtils.format((Date) this.getModel().getValue("skssqq")), DateUtils.format((Date) this.getModel().getValue("skssqz")));
            // The new account-set type is passed straight from the change data rather than read
            // from the model again.
            if (setDefaultComparisonType(((DynamicObject) this.getModel().getValue("org")).getLong("id"), changeData[0].getNewValue(),
                    this.getModel().getValue("skssqq"), this.getModel().getValue("skssqz"), String.valueOf(this.getModel().getValue("comparisontype")),
                    this.getTemplateType(), ((DynamicObject) this.getModel().getValue("taxationsys")).getLong("id"))) {
                return;
            }
            this.loadData(DateUtils.stringToDate(this.getPageCache().get("skssqq")), DateUtils.stringToDate(this.getPageCache().get("skssqz")), true, this.isNeedRefresh());
        } else if ("org".equalsIgnoreCase(name)) {

            // A non-empty norefresh cache entry suppresses exactly one org change. The flag is
            // cleared as it is consumed.
            if (!ObjectUtils.isEmpty(this.getPageCache().get("norefresh"))) {
                this.getPageCache().put("norefresh", null);
                return;
            }
            Object object = changeData[0].getNewValue();
            // When the org is cleared, the old org is written back into the data entity. The
            // handler stops only if the check on the old org returns true; otherwise it goes on
            // with the restored org.
            if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                boolean checkResult = ItpTaxOrgCommonBusiness.check(((DynamicObject) changeData[0].getOldValue()).get("id").toString(), appid,
                        TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
                this.getModel().getDataEntity().set("org", changeData[0].getOldValue());
                if (checkResult) {
                    return;
                }
            }
            // Before both a period start and a taxation system exist, the only effect of an org
            // change is updating the cached orgid.
            if (this.getModel().getDataEntity().getDate("skssqq") == null || this.getModel().getDataEntity().get("taxationsys") == null) {
                this.getPageCache().put("orgid", this.getModel().getDataEntity().getString("org.id"));
                return;
            }

            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            String orgid = org.getString("id");
            // A true result from the org check means the new org is rejected and the previous org
            // is written back.
            boolean checkResult = ItpTaxOrgCommonBusiness.check(this.getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
            if (checkResult) {
                this.getModel().getDataEntity().set("org", changeData[0].getOldValue());
                return;
            } else {
                this.getPageCache().put("orgid", orgid);
            }
            if (ObjectUtils.isEmpty(this.getPageCache().get("orgid")) && ObjectUtils.isEmpty(this.getModel().getValue("org"))) {
                return;
            }
            this.getBillNumber(DateUtils.format((Date) this.getModel().getValue("skssqq")), DateUtils.format((Date) this.getModel().getValue("skssqz")));
            if (setDefaultComparisonType(this.getModel().getDataEntity().getLong("org.id"), this.getModel().getValue("zt_type"),
                    this.getModel().getValue("skssqq"), this.getModel().getValue("skssqz"),
                    String.valueOf(this.getModel().getValue("comparisontype")), this.getTemplateType(), ((DynamicObject) this.getModel().getValue("taxationsys")).getLong("id"))) {
                return;
            }
            this.loadData(DateUtils.stringToDate(this.getPageCache().get("skssqq")), DateUtils.stringToDate(this.getPageCache().get("skssqz")), true, this.isNeedRefresh());
        } else if ("skssqq".equalsIgnoreCase(name)) {
            // Changing the start date needs a chosen org, and a cleared start date is restored
            // from the old value.
            if (null == this.getModel().getValue("org")) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "AccrualDeclareThanMultiPlugin_1", "taxc-itp", new Object[0]));
                return;
            }
            if (this.getModel().getValue("skssqq") == null) {
                this.getModel().setValue("skssqq", changeData[0].getOldValue());
                return;
            }

            if (this.getModel().getDataEntity().get("taxationsys") == null) {
                return;
            }
            // The end date is forced to the last day of the start date's year. A start in March of
            // year N gives an end on the last day of year N. propertyChanged has no branch for
            // skssqz, so this setValue starts no further handling here.
            this.getModel().setValue("skssqz", DateUtils.getLastDateOfYear(this.getModel().getDataEntity().getDate("skssqq")));
            // Both dates are cached before getBillNumber and the filters built for loadData read
            // them.
            this.getPageCache().put("skssqq", DateUtils.format((Date) changeData[0].getNewValue()));
            this.getPageCache().put("skssqz", DateUtils.format((Date) this.getModel().getValue("skssqz")));

            this.getBillNumber(DateUtils.format((Date) changeData[0].getNewValue()), DateUtils.format((Date) this.getModel().getValue("skssqz")));

            if (setDefaultComparisonType(((DynamicObject) this.getModel().getValue("org")).getLong("id"), this.getModel().getValue("zt_type"),
                    changeData[0].getNewValue(), this.getModel().getValue("skssqz"), String.valueOf(this.getModel().getValue("comparisontype")),
                    this.getTemplateType(), ((DynamicObject) this.getModel().getValue("taxationsys")).getLong("id"))) {
                return;
            }

            this.loadData((Date) changeData[0].getNewValue(), (Date) this.getModel().getValue("skssqz"), true, this.isNeedRefresh());
        } else if ("comparisontype".equalsIgnoreCase(name)) {
            if (null == this.getModel().getValue("org")) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "AccrualDeclareThanMultiPlugin_1", "taxc-itp", new Object[0]));
                return;
            }
            if (this.getModel().getDataEntity().getDate("skssqq") == null || this.getModel().getDataEntity().get("taxationsys") == null) {
                return;
            }
            // 选择汇缴比对时，需已存在已审核的审定比对表，否则恢复原值
            if (!this.verifyComparisonTypeValue(String.valueOf(changeData[0].getNewValue()))) {
                this.getModel().setValue("comparisontype", changeData[0].getOldValue());
                return;
            }
            // The comparison type is set again only after verifyComparisonTypeValue has accepted
            // the new value.
            this.getModel().setValue("comparisontype", changeData[0].getNewValue());
            this.getBillNumber(DateUtils.format((Date) this.getModel().getValue("skssqq")), DateUtils.format((Date) this.getModel().getValue("skssqz")));
            this.loadData(DateUtils.stringToDate(this.getPageCache().get("skssqq")), DateUtils.stringToDate(this.getPageCache().get("skssqz")), true, this.isNeedRefresh());
        }
    }

    /**
     * This returns true when it has overwritten comparisontype with the default for the current
     * parameter, and false when the caller should go on loading. Every call also updates the
     * field's visibility.
     */
    private boolean setDefaultComparisonType(Object orgId, Object ztType, Object skssqq, Object skssqz, String comparisonType, Object templateType, Object taxationSysId) {
        String paramValue = this.getJtsdshjsbdParamValue();
        // 仅分开比对时显示比对类型
        this.getView().setVisible("fkbd".equalsIgnoreCase(paramValue), new String[]{"comparisontype"});
        // The key shared by both checks below is org, period, account-set type, template type and
        // taxation system.
        QFilter filter = new QFilter("org", "=", orgId)
                .and("skssqq", "=", skssqq)
                .and("skssqz", "=", skssqz)
                .and("accountsettype", "=", ztType)
                .and("templatetype", "=", templateType)
                .and("taxsystem", "=", taxationSysId);
        // 比对类型与参数设置的比对模式不符
        Boolean checkResult = "fkbd".equalsIgnoreCase(paramValue)
                && Stream.of("sdbd", "hjbd").noneMatch(p -> p.equalsIgnoreCase(comparisonType))
                || "tsbd".equalsIgnoreCase(paramValue)
                && !"sdhjbd".equalsIgnoreCase(comparisonType);
        // Because && binds tighter than ||, the mismatch test reads: (fkbd and type is neither
        // sdbd nor hjbd) or (tsbd and type is not sdhjbd). A mismatched type is replaced only if
        // no stored table already exists under it. For example, with fkbd, a type of sdhjbd and no
        // stored sdhjbd table, the type becomes sdbd.
        if (checkResult && !QueryServiceHelper.exists(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(),
                new QFilter[]{filter, new QFilter("comparisontype", "=", comparisonType)})) {
            // 设置默认比对方式
            String defaultComparisonTypeValue = "tsbd".equalsIgnoreCase(paramValue) ? "sdhjbd" : "fkbd".equalsIgnoreCase(paramValue) ? "sdbd" : "";
            this.getModel().setValue("comparisontype", defaultComparisonTypeValue);
            return true;
        }
        // 汇缴比对需要已存在审定比对表
        if ("fkbd".equalsIgnoreCase(paramValue)
                && "hjbd".equalsIgnoreCase(comparisonType)
                && !QueryServiceHelper.exists(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(),
                new QFilter[]{filter, new QFilter("comparisontype", "=", "sdbd")})) {
            // 设置默认比对方式
            this.getModel().setValue("comparisontype", "sdbd");
            return true;
        }
        return false;
    }

    /**
     * 比对类型为汇缴比对时，需已存在已审核状态的审定比对表。
     *
     * @param comparisonType 比对类型
     * @return 校验是否通过
     */
    private boolean verifyComparisonTypeValue(String comparisonType) {
        // Only hjbd is checked, and every other comparison type passes. The required sdbd table
        // must match the full current key and have billstatus C. This is stricter than
        // setDefaultComparisonType, which accepts an sdbd table in any status.
        if ("hjbd".equalsIgnoreCase(comparisonType)) {
            IDataModel model = this.getModel();
            QFilter qFilter = new QFilter("org", "=", ((DynamicObject) model.getValue("org")).getLong("id"))
                    .and("skssqq", "=", model.getValue("skssqq"))
                    .and("skssqz", "=", model.getValue("skssqz"))
                    .and("accountsettype", "=", model.getValue("zt_type"))
                    .and("comparisontype", "=", "sdbd")
                    .and("billstatus", "=", "C")
                    .and("templatetype", "=", getTemplateType())
                    .and("taxsystem", "=", ((DynamicObject) model.getValue("taxationsys")).getLong("id"));

            DynamicObject object = BusinessDataServiceHelper.loadSingle(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), "id", new QFilter[]{qFilter});
            if (object == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("计提与审定数、汇缴数比对参数设置分开比对时，请先生成已审核状态的审定比对类型比对表", "AccrualDeclareThanMultiPlugin_6", "taxc-itp", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean beforeClickCheckStatus(String operateKey) {
        // A missing cached orgid blocks every operation quietly. An org outside the permitted
        // taxpayer list blocks with a tip. A cached id that is not numeric makes Long.valueOf
        // throw.
        Object orgId = getPageCache().get("orgid");
        if (org.apache.commons.lang3.ObjectUtils.isEmpty(orgId)) {
            return false;
        }
        // 组织主体纳税申报选项校验
        List<Long> isTaxpayerOrg = ItpTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
        if (!isTaxpayerOrg.contains(Long.valueOf(orgId.toString()))) {
            this.getView().showTipNotification(ResManager.loadKDString("该组织该税制的纳税主体未审核，无法执行当前操作。", "AccrualDeclareThanMultiPlugin_7", "taxc-itp", new Object[0]));
            return false;
        }
        // The base status check must pass first. For edit, a comparison type that does not fit the
        // parameter is then reset to the default. Unlike setDefaultComparisonType, this reset does
        // not check for stored tables.
        if (super.beforeClickCheckStatus(operateKey)) {
            if ("edit".equalsIgnoreCase(operateKey)) {
                String paramValue = this.getJtsdshjsbdParamValue();
                String comparisonType = String.valueOf(this.getModel().getValue("comparisontype"));
                Boolean checkResult = "fkbd".equalsIgnoreCase(paramValue)
                        && Stream.of("sdbd", "hjbd").noneMatch(p -> p.equalsIgnoreCase(comparisonType))
                        || "tsbd".equalsIgnoreCase(paramValue)
                        && !"sdhjbd".equalsIgnoreCase(comparisonType);
                if (checkResult) {
                    // 设置默认比对方式
                    String defaultComparisonTypeValue = "tsbd".equalsIgnoreCase(paramValue) ? "sdhjbd" : "fkbd".equalsIgnoreCase(paramValue) ? "sdbd" : "";
                    this.getModel().setValue("comparisontype", defaultComparisonTypeValue);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Without an org, the error is shown and the base post-operation handling is skipped for
        // every operation key.
        if (getModel().getValue("org") == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "AccrualDeclareThanMultiPlugin_1", "taxc-itp", new Object[0]));
            return;
        }
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("unaudit".equals(key)) {
            // 底稿已校准时不允许反审核
            DynamicObject auditedDeclareThanDraft = getAuditedDeclareThanDraft();
            if (!ObjectUtils.isEmpty(auditedDeclareThanDraft) && !ObjectUtils.isEmpty(auditedDeclareThanDraft.getDynamicObjectCollection("entryentity"))) {

                String isadjuest = auditedDeclareThanDraft.getDynamicObjectCollection("entryentity").get(0).getString("isadjuest");
                if ("yes".equals(isadjuest)) {
                    getView().showErrorNotification(ResManager.loadKDString("已校准底稿的数据不允许反审核。", "AccrualDeclareThanMultiPlugin_5", "taxc-itp", new Object[0]));
                    return;
                }
            }
            // This filter matches an hjbd table with the same org, taxation system, account-set
            // type, period and template as the current form.
            QFilter checkFilter = new QFilter("org", "=", Long.parseLong(getPageCache().get("orgid")))
                    .and("taxsystem", "=", ((DynamicObject) getModel().getValue("taxationsys")).getLong("id"))
                    .and("accountsettype", "=", getModel().getValue("zt_type"))
                    .and("skssqq", "=", getModel().getValue("skssqq"))
                    .and("skssqz", "=", getModel().getValue("skssqz"))
                    .and("templatetype", "=", getTemplateType())
                    .and("comparisontype", "=", "hjbd");
            // An sdbd table cannot go through the base unaudit handling while a matching hjbd
            // table exists, since hjbd depends on an sdbd table existing.
            if ("sdbd".equals(getModel().getValue("comparisontype")) && QueryServiceHelper.exists(getMainTable(), new QFilter[]{checkFilter})) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("%1$s:计提与审定数、汇缴数比对参数设置分开比对时，请先删除汇缴比对类型比对表。", "AccrualDeclareThanMultiPlugin_8", "taxc-itp", new Object[0]),
                                getModel().getValue("number"))
                );
                return;
            }
        }
        // The base handling runs only when none of the checks above returned early.
        super.afterDoOperation(afterDoOperationEventArgs);
    }


    private DynamicObject getAuditedDeclareThanDraft() {
        Date skssqq = getModel().getDataEntity().getDate("skssqq");
        Date skssqz = getModel().getDataEntity().getDate("skssqz");
        // The base filter from getUniversalQfilter is extended with the period and template type.
        // QFilter.and changes the filter it is called on, so the unassigned call on the next line
        // still takes effect.
        QFilter qFilter = getUniversalQfilter().and("skssqq", "=", skssqq)
                .and("skssqz", "=", skssqz);
        qFilter.and("templatetype", "=", getTemplateType());
        // The record is loaded from itp_accrualdec_than_list with its entry rows and their
        // isadjuest flag. The first match is returned, or null if there is none.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("itp_accrualdec_than_list",
                "id,taxsystem,accountsettype,billno,billstatus,org,skssqq,skssqz,templatetype,remarks,entryentity.isadjuest,entryentity,entryentity.seq",
                new QFilter[]{qFilter});
        return dynamicObject;
    }

    private QFilter getUniversalQfilter() {
        Long organization = getModel().getDataEntity().getLong("org.id");
        // getDeclareMainQueryParams returns a new filter on each call, so adding the org condition
        // here does not affect filters that other callers hold.
        QFilter Qfilter = getDeclareMainQueryParams();
        Qfilter.and("org", "=", getView().getModel().getDataEntity().getLong("org.id"));
        return Qfilter;
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {

    }

    @Override
    protected Map<String, String> getBizParams() {
        // These parameters are the values sent along with a declaration request. Number, taxation
        // system and account-set type come from the cache, and status is fixed at A. createtime is
        // Date.toString output, and comparisontype becomes the text "null" when the field is
        // empty.
        HashMap<String, String> bizParamsMap = new HashMap<>(4);
        bizParamsMap.put("billno", getView().getPageCache().get("number"));
        bizParamsMap.put("taxsystem", getView().getPageCache().get("taxationsys"));
        bizParamsMap.put("accountsettype", getView().getPageCache().get("zt_type"));
        bizParamsMap.put("billstatus", "A");
        bizParamsMap.put("createtime", new Date().toString());
        bizParamsMap.put("comparisontype", String.valueOf(this.getModel().getValue("comparisontype")));
        bizParamsMap.put("draftpurpose", "sbjtThan");
        return bizParamsMap;
    }

    public String createNumber(Date startDate, Date endDate) {
        // readNumber shows the next code-rule number without taking it, and the object carries org
        // and period as inputs to the rule.
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("itp_accrualdec_than_list");
        dynamicObject.set("org", this.getPageCache().get("orgid"));
        dynamicObject.set("skssqq", startDate);
        dynamicObject.set("skssqz", endDate);
        String number = codeRuleService.readNumber("itp_accrualdec_than_list", dynamicObject, null);
        boolean isExists = QueryServiceHelper.exists("itp_accrualdec_than_list", new QFilter[]{new QFilter("billno", "=", number)});

        // If a stored list record already uses that number, getNumber consumes it and readNumber
        // then shows the one after. The result is returned without being checked again.
        if (isExists) {
            // 编号已被占用时，取走当前编号后重新读取
            codeRuleService.getNumber("itp_accrualdec_than_list", dynamicObject, null);
            number = codeRuleService.readNumber("itp_accrualdec_than_list", dynamicObject, null);
        }
        return number;
    }

    private String createBillNumber(String skssqq, String sksqz) {
        // Both the maintable and qFilter arguments are passed on to checkRecordIsexist. The lookup
        // needs taxationsys and zt_type in the cache, because getDeclareMainQueryParams reads them
        // there.
        DynamicObject dynamicObject = checkRecordIsexist(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(),
                this.getPageCache().get("orgid"), this.getTemplateType(), skssqq, sksqz, getDeclareMainQueryParams());
        String cnumber = null;
        if (dynamicObject != null) {
            cnumber = dynamicObject.getString("billno");
        } else {
            // With no stored record, a fresh number is built from the parsed dates.
            cnumber = this.createNumber(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(sksqz));
        }
        return cnumber;
    }

    @Override
    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        // Dates count as invalid while no org is cached, before the base date rules are even
        // consulted.
        if (org.apache.commons.lang3.ObjectUtils.isEmpty(this.getView().getPageCache().get("orgid"))) {
            return false;
        }
        return super.isValidDates(startDate, endDate, needMsg);
    }

    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        Map<String, Object> extendParams = requestModel.getExtendParams();
        // A request without extend params gets a new map, so the business parameters can always be
        // merged in.
        if (extendParams == null) {
            extendParams = new HashMap<>(1);
        }
        extendParams.putAll(this.getBizParams());
        requestModel.setExtendParams(extendParams);

        DynamicObject taxationSys = (DynamicObject) this.getModel().getValue("taxationsys");
        // A missing taxation system is sent as null rather than failing.
        requestModel.setTaxationsys(taxationSys == null ? null : taxationSys.getLong("id"));

        // Fetch configuration for the fixed-row items is added only when the request asks for a
        // refresh, which follows isNeedRefresh's result at the loadData calls.
        if (requestModel.getRefresh()) {
            requestModel.getBusinessMap().putAll(ItpJtThanFetchDataBussiness.getFetchConfigParams(requestModel,
                    ItpJtThanFetchDataBussiness.getFixedRowFetchDataItemIds()));
        }
        return requestModel;
    }

    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        // Each incoming parameter becomes its string form, or null when absent. The comment
        // argument is always null, and the map is returned unchanged.
        String number = customParams.get("billno") == null ? null : customParams.get("billno").toString();
        String zt_type = customParams.get("zt_type") == null ? null : customParams.get("zt_type").toString();
        String papers_status = customParams.get("papers_status") == null ? null : customParams.get("papers_status").toString();
        String taxtionsysId = customParams.get("taxationsys") == null ? null : customParams.get("taxationsys").toString();
        String comparisonType = customParams.get("comparisontype") == null ? null : customParams.get("comparisontype").toString();
        setViewFiledVule(number, zt_type, papers_status, null, taxtionsysId, comparisonType);
        return customParams;
    }

    public void setViewFiledVule(String number, String zt_type, String papers_status, String comment, String taxtionsysId, String comparisonType) {
        // Each value is written to both the model and the page cache, keeping the two in step for
        // the handlers that read one or the other.
        this.getModel().setValue("number", number);
        this.getPageCache().put("number", number);
        this.getModel().setValue("zt_type", zt_type);
        this.getPageCache().put("zt_type", zt_type);
        // A missing papers status falls back to A in both places.
        this.getModel().setValue("papers_status", papers_status == null ? "A" : papers_status);
        this.getPageCache().put("papers_status", papers_status == null ? "A" : papers_status);
        this.getModel().setValue("taxationsys", taxtionsysId);
        // String.valueOf turns a null id into the text "null" in the cache, and
        // getDeclareMainQueryParams would then fail to parse it.
        this.getPageCache().put("taxationsys", String.valueOf(taxtionsysId));
        this.getModel().setValue("comparisontype", comparisonType);
        this.getPageCache().put("comparisontype", comparisonType);
    }

    protected QFilter getDeclareMainQueryParams() {
        // Precondition: the cached taxationsys must be a numeric id, or Long.valueOf throws.
        // Taxation system and account-set type come from the cache, but comparison type comes from
        // the model.
        Long taxationsysId = Long.valueOf(this.getView().getPageCache().get("taxationsys"));
        String zt = getPageCache().get("zt_type");
        QFilter extendQflters = new QFilter("taxsystem", "=", taxationsysId);
        extendQflters.and("accountsettype", "=", zt);
        String comparisonType = (String) this.getModel().getValue("comparisontype");
        // A null comparison type is matched as the empty string, so no stored table with a real
        // type matches until one is chosen.
        extendQflters.and("comparisontype", "=", comparisonType == null ? "" : comparisonType);
        return extendQflters;
    }

    private QFilter setDefaultQfilter() {
        // The full record key is built from cached org, dates, taxation system and account-set
        // type, plus the model's comparison type. All three cached numeric and date entries must
        // be present and parseable.
        Long taxationsysId = Long.valueOf(this.getView().getPageCache().get("taxationsys"));
        String zt = getPageCache().get("zt_type");
        QFilter defaultQfilter = new QFilter("org", "=", Long.valueOf(this.getView().getPageCache().get("orgid")))
                .and("skssqq", "=", DateUtils.stringToDate(this.getView().getPageCache().get("skssqq")))
                .and("skssqz", "=", DateUtils.stringToDate(this.getView().getPageCache().get("skssqz")))
                .and("templatetype", "=", this.getTemplateType())
                .and("taxsystem", "=", taxationsysId)
                .and("accountsettype", "=", zt)
                .and("comparisontype", "=", this.getModel().getValue("comparisontype"));
        return defaultQfilter;
    }


    private void getBillNumber(String sksqq, String sksqz) {
        // The number is written with setDataChanged(false) after it, so recomputing it does not
        // mark the form as edited. It is also cached for getBizParams and save.
        String cnumber = this.createBillNumber(sksqq, sksqz);
        this.getModel().setValue("number", cnumber);
        this.getModel().setDataChanged(false);
        this.getPageCache().put("number", cnumber);
    }

    private boolean isNeedRefresh() {
        // The result is the reverse of existence: true asks loadData to fetch fresh data because
        // nothing is stored for this key yet, and false reuses the stored table.
        boolean isExists = QueryServiceHelper.exists(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), new QFilter[]{this.setDefaultQfilter()});
        boolean refresh = Boolean.FALSE;
        if (!isExists) {
            refresh = Boolean.TRUE;
        }
        return refresh;
    }

    /**
     * 判断时间是否存在交集，返回 true 表示不存在交集
     */
    private boolean isAnIntersection(Long orgId, Long taxsystemId, Date sksqq, Date sksqz, String zt, String comparisonType) {
        boolean refresh = Boolean.FALSE;
        // Same-kind records are those with the same org, template, taxation system, account-set
        // type and comparison type. Only their periods are compared below.
        QFilter defaultQfilter = new QFilter("org", "=", orgId)
                .and("templatetype", "=", this.getTemplateType())
                .and("taxsystem", "=", taxsystemId)
                .and("accountsettype", "=", zt)
                .and("comparisontype", "=", comparisonType);
        // The three period tests are joined with or: a stored start inside the new range, a stored
        // range covering the new one, or a stored end inside the new range. For a new range of
        // year N, a stored table running from mid N-1 to mid N matches the third test.
        QFilter dateQfilter = new QFilter("skssqq", ">=", sksqq).and("skssqq", "<=", sksqz);
        QFilter q1 = new QFilter("skssqq", "<=", sksqq).and("skssqz", ">=", sksqz);
        QFilter q2 = new QFilter("skssqz", ">=", sksqq).and("skssqz", "<=", sksqz);
        dateQfilter.or(q1);
        dateQfilter.or(q2);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable(), "id", new QFilter[]{defaultQfilter, dateQfilter});
        // The method returns true only when no same-kind record overlaps, which is why save treats
        // false as a conflict.
        if (dynamicObject == null) {
            refresh = Boolean.TRUE;
        }
        return refresh;
    }

    @Override
    protected void setExtendsControlsByBillstatus(String billstatus) {
        // The comment field is disabled for statuses A, B and C, and enabled for any other status,
        // null included.
        if ("A".equals(billstatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"comment"});
        } else if ("B".equals(billstatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"comment"});
        } else if ("C".equals(billstatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"comment"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"comment"});
        }
    }

    @Override
    public void save() {
        // Permission is checked first. An org the user cannot edit ends the save with no message.
        String number = this.getPageCache().get("number");
        Long orgId = Long.valueOf(this.getPageCache().get("orgid"));
        List<Long> allPermOrgs = ItpTaxOrgCommonBusiness.getAllPermOrgs(this.getView(), PermItemConst.EDIT);
        if (!allPermOrgs.contains(orgId)) {
            return;
        }
        Long taxsystem = Long.valueOf(this.getPageCache().get("taxationsys"));
        Date skssq = (Date) this.getModel().getValue("skssqq");
        Date skssz = (Date) this.getModel().getValue("skssqz");
        String zt = this.getPageCache().get("zt_type");
        String comparisonType = String.valueOf(this.getModel().getValue("comparisontype"));
        // This lookup finds a stored table with the same org, period, account-set type, comparison
        // type and template, whatever its taxation system.
        QFilter qFilter = (new QFilter("org", "=", orgId)).and("skssqq", "=", skssq).and("skssqz", "=", skssz).and("accountsettype", "=", zt).and("comparisontype", "=", comparisonType);
        qFilter.and(new QFilter("templatetype", "=", this.getTemplateType()));
        String entityName = MultiTableEnum.getMultiTableByModelNumber(this.getModelNumber()).getDeclareMainTable();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entityName, "id,org,number,skssqq,skssqz,taxsystem,accountsettype,comparisontype", new QFilter[]{qFilter});
        // For the same org, period, account-set type and comparison type, only one taxation system
        // is allowed.
        if (obj != null && taxsystem.longValue() != obj.getLong("taxsystem.id")) {
            this.getView().showErrorNotification(ResManager.loadKDString("同一个组织同一比对年度同一比对类型下只能有一个税收制度。", "AccrualDeclareThanMultiPlugin_9", "taxc-itp", new Object[0]));
            return;
        }


        // The current bill number is looked up on its own, to tell an update of an existing table
        // from a new one.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, "id,org,number,skssqq,skssqz,taxsystem,accountsettype", new QFilter[]{new QFilter("billno", "=", number)});

        // 编号已存在时，组织、税收制度、所属期起止、账套类型须与当前一致
        if (dynamicObject != null) {
            long orgid = dynamicObject.getLong("org.id");
            long taxsystemId = dynamicObject.getLong("taxsystem.id");
            Date skssqq = dynamicObject.getDate("skssqq");
            Date skssqz = dynamicObject.getDate("skssqz");
            String accountsettype = dynamicObject.getString("accountsettype");
            // An existing number is accepted only if org, taxation system, both dates and
            // account-set type all match. Otherwise the number belongs to another table.
            if (orgId.longValue() != orgid || taxsystem.longValue() != taxsystemId || !skssq.equals(skssqq) || !skssz.equals(skssqz) || !zt.equalsIgnoreCase(accountsettype)) {
                this.getView().showErrorNotification(ResManager.loadKDString("编号已存在。", "AccrualDeclareThanMultiPlugin_3", "taxc-itp", new Object[0]));
                return;
            }
        } else {
            // A new number must not overlap the period of any same-kind table. For example, a
            // second table for the same year under the same key is rejected with a tip.
            boolean intersection = this.isAnIntersection(orgId, taxsystem, skssq, skssz, zt, comparisonType);
            if (!intersection) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("计提与申报比对的比对年度不允许存在交集。", "AccrualDeclareThanMultiPlugin_4", "taxc-itp", new Object[0])));
                return;
            }
        }
        // sdbd/hjbd 与 sdhjbd 的比对表不能在同一期间同时存在（当前编号除外）
        QFilter checkFilter = new QFilter("org", "=", orgId)
                .and("taxsystem", "=", taxsystem)
                .and("accountsettype", "=", zt)
                .and("skssqq", "=", skssq)
                .and("skssqz", "=", skssz)
                .and("templatetype", "=", this.getTemplateType())
                .and("billno", "!=", number);
        List<String> comparisonTypes = Stream.of("sdbd", "hjbd").collect(Collectors.toList());
        // Saving sdbd or hjbd is blocked by an existing sdhjbd table, and saving sdhjbd is blocked
        // by an existing sdbd or hjbd table.
        if (comparisonTypes.contains(comparisonType)) {
            checkFilter.and("comparisontype", "=", "sdhjbd");
        } else if ("sdhjbd".equalsIgnoreCase(comparisonType)) {
            checkFilter.and("comparisontype", "in", comparisonTypes);
        }
        if (QueryServiceHelper.exists(entityName, new QFilter[]{checkFilter})) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织已存在计提与申报比对表，不能重复生成。", "AccrualDeclareThanMultiPlugin_10", "taxc-itp", new Object[0]));
            return;
        }

        // An hjbd table needs an audited sdbd table before it is saved, and that check shows its
        // own error.
        if (!this.verifyComparisonTypeValue(comparisonType)) {
            return;
        }
        // The base save runs only after every check above has passed.
        super.save();
    }

    @Override
    protected String getUniKey() {
        // The key joins org, taxation system, start, end, account-set type and template type with
        // underscores, for example orgId_sysId_start_end_bdzt_jtysbbd_bd. The comparison type is
        // not part of it, and the template type itself contains an underscore.
        String orgId = this.getPageCache().get("orgid");
        String taxsystem = this.getPageCache().get("taxationsys");
        String skssq = DateUtils.format((Date) this.getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date) this.getModel().getValue("skssqz"));
        String zt = this.getPageCache().get("zt_type");
        return String.format("%s_%s_%s_%s_%s_%s", orgId, taxsystem, skssq, skssz, zt, this.getTemplateType());

    }

    @Override
    protected boolean viewDialog() {
        return Boolean.FALSE;
    }
}
