/*
 * Builds the business parameter map for the group comparison declaration, starting from the
 * default InitParams map. To it the code adds a draft purpose, a system parameter setting, and ids
 * of prior declarations for the year end and for adjustment period 13. It also adds an initial
 * data setting, an optional matching sdbd declaration id, and six 0/1 flags for configured fetch
 * rows. The year end comes from skssqz and the template type from the account set type, and both
 * feed the prior-declaration lookups. The finished map is logged as JSON and returned.
 */
package kd.taxc.itp.formplugin.jtysbthan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.fetchdata.ItpJtThanFetchDataBussiness;
import kd.taxc.itp.business.papers.ItpDraftBussiness;
import kd.taxc.itp.business.systemParameter.ItpSystemParameterBussiness;

import org.apache.commons.lang3.ObjectUtils;

public class JtysbThanInitParams implements InitParams {

    private static final Log logger = LogFactory.getLog(JtysbThanInitParams.class);


    /**
     * Keys under which declaration ids and the initial data setting are stored in the returned
     * map.
     */
    public static final String PRE_YEAR_END_SBBID = "preyearendsbbid";
    public static final String INITDATA_SDSDYJTS = "sdsdyjts";
    public static final String CUR_YEAR_SDBD_SBBID = "curyearsdbdsbbid";


    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = InitParams.super.buildBizParam(requestModel);
        param.put("draftpurpose", "sbjtThan");
        //上期期末ID
        Date endDate = DateUtils.stringToDate(requestModel.getSkssqz());
        // Only the year of skssqz is kept, so an end date in any month of year Y gives Y-12-31
        // 00:00:00 as the year end used to find the prior declaration.
        String format = new SimpleDateFormat("yyyy").format(endDate.getTime());
        String endDateStr = format + "-12-31 00:00:00";
        Date preEndData = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
        String accountsetType = requestModel.getBusinessMap().get("accountsettype");
        String templateType = "sdsjt_bd";
        // Account set type jtzt, in any letter case, selects the sdsjt_jt template; any other
        // value, including empty, keeps sdsjt_bd.
        if (StringUtil.isNotEmpty(accountsetType) && StringUtil.equalsIgnoreCase(accountsetType,"jtzt")){
            templateType = "sdsjt_jt";
        }
        String itpZcjtsqz = ItpSystemParameterBussiness.getItpZcjtsqz(requestModel.getOrgId());
        param.put("itpZcjtsqz", itpZcjtsqz);
        QFilter qFilter = null;
        boolean isadjustperiod = false;
        // Either thirteen setting limits the lookup to adjustment period 13 and marks it as an
        // adjust-period search, which the thirteenSbbid step below relies on.
        if ("qmyeThirteen".equals(itpZcjtsqz)||"bnjtThirteen".equals(itpZcjtsqz)) {
            qFilter = new QFilter("adjustperiod", "=", "13");
            isadjustperiod = true;

        }
        String preSbbid = ItpDraftBussiness.getPreSbbId(requestModel.getOrgId(), templateType, requestModel.getTaxationsys(), null, preEndData, isadjustperiod, qFilter);
        // The key defaults to -1 and is replaced only when the lookup returns a non-empty id.
        param.put(PRE_YEAR_END_SBBID, "-1");
        if (ObjectUtils.isNotEmpty(preSbbid)){
            param.put(PRE_YEAR_END_SBBID, preSbbid);
        }
        param.put(INITDATA_SDSDYJTS, "0");
        String initdataParam = ItpSystemParameterBussiness.getItpInitdata(requestModel.getOrgId());
        param.put(INITDATA_SDSDYJTS,initdataParam);
        String thirteenSbbid = "-1";
        // When the first lookup already searched period 13, its result is reused as is; otherwise
        // a second lookup runs with the period 13 filter.
        if (isadjustperiod){
            thirteenSbbid = preSbbid;
        }else {
            QFilter filter = new QFilter("adjustperiod", "=", "13");
            thirteenSbbid = ItpDraftBussiness.getPreSbbId(requestModel.getOrgId(), templateType, requestModel.getTaxationsys(), null, preEndData,true, filter);
        }
        param.put("thirteenSbbid",thirteenSbbid);
        Map<String, String> businessMap = requestModel.getBusinessMap();
        // For the hjbd comparison this looks up the sdbd declaration with the same org, period,
        // account set type, template type and tax system. The taxsystem entry must be a numeric
        // string, or parseLong throws, and a missing record yields an empty string.
        if ("hjbd".equals(businessMap.get("comparisontype"))) {
            QFilter filter = new QFilter("org", "=", requestModel.getOrgId())
                    .and("skssqq", "=", DateUtils.stringToDate(requestModel.getSkssqq()))
                    .and("skssqz", "=", DateUtils.stringToDate(requestModel.getSkssqz()))
                    .and("accountsettype", "=", accountsetType)
                    .and("templatetype", "=", requestModel.getTemplateType())
                    .and("taxsystem", "=", Long.parseLong(businessMap.get("taxsystem")))
                    .and("comparisontype", "=", "sdbd");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id", new QFilter[]{filter});
            param.put(CUR_YEAR_SDBD_SBBID, dynamicObject == null ? "" : dynamicObject.getString("id"));
        }
        // Each flag below is 1 when the access config map for the fixed fetch rows contains the
        // given key, a row id joined with entryentity or entryentity1, and 0 otherwise, so all six
        // flags are always set.
        Map<String, String> fetchAccessconfigMap = ItpJtThanFetchDataBussiness.getFetchAccessconfigMap(requestModel, ItpJtThanFetchDataBussiness.getFixedRowFetchDataItemIds());
        if (fetchAccessconfigMap.containsKey("1544976649957721088_entryentity")) {
            param.put("dqsds_sqlr_bd", "1");
        } else {
            param.put("dqsds_sqlr_bd", "0");
        }
        if (fetchAccessconfigMap.containsKey("1544976649957721088_entryentity1")) {
            param.put("dqsds_sqlr_bd_hjs", "1");
        } else {
            param.put("dqsds_sqlr_bd_hjs", "0");
        }
        if (fetchAccessconfigMap.containsKey("1544976651065366528_entryentity")) {
            param.put("dqsds_sqlr_jt", "1");
        } else {
            param.put("dqsds_sqlr_jt", "0");
        }
        if (fetchAccessconfigMap.containsKey("1544976651065366528_entryentity1")) {
            param.put("dqsds_sqlr_jt_hjs", "1");
        } else {
            param.put("dqsds_sqlr_jt_hjs", "0");
        }
        if (fetchAccessconfigMap.containsKey("1947992929025288192_entryentity")) {
            param.put("dqsds_sedm_sds", "1");
        } else {
            param.put("dqsds_sedm_sds", "0");
        }
        if (fetchAccessconfigMap.containsKey("1947992929025288192_entryentity1")) {
            param.put("dqsds_sedm_hjs", "1");
        } else {
            param.put("dqsds_sedm_hjs", "0");
        }
        logger.info("JtysbThanInitParams initParams : {}", JsonUtil.toJson(param));
        return param;
    }
}
