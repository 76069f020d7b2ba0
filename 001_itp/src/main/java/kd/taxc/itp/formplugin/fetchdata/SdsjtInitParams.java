/*
 * Builds the string parameter map for a declaration request by starting from the InitParams
 * default map and adding the entries this template reads. Those entries are the previous-period
 * and prior-year-end declaration ids (or "-1"), two fetch-item flags, several system-parameter
 * switches, a high-tech flag with its rate, and loss-carryforward settings. buildBizParam is the
 * only public entry. Its helpers either return a value it stores or, as
 * verifyNotConfirmKmbksDysdsPlan does, write straight into the same map. That method's chain is
 * plan calculation, then queryHistoryPeriodCellVaule, then queryMultiDetailDynCellValue, and
 * finally calculateHistoryCellValue, which multiplies cells from one matching earlier period.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.itp.business.baseinfo.NotConfirmDysdsPlanBussiness;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.systemParameter.ItpSystemParameterBussiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class SdsjtInitParams implements InitParams {

    /**
     * Parameter keys written into the map; templates look them up by these exact strings.
     */
    private static final String PRE_YEAR_END_SBBID = "preyearendsbbid";
    private static final String IS_FIRST_PERIOD = "isfirstperiod";
    private static final String PRE_PERIOD_SBBID = "preperiodsbbid";
    private static final String IS_YJXCY_GYXJZ = "is_yjx_gyxjz";
    private static final String IS_YJXCY_ZGYJJF = "is_yjx_zgyjjf";
    /**
     * Ids of the two itp_fetchitem records queried in buildBizParam; GYXJZ_ID selects which of the
     * two flags a returned row sets.
     */
    private static final Long GYXJZ_ID = 1544973716101142528L;
    private static final Long ZGYJJF_ID = 1544973716981946369L;

    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        // The inherited default map comes first; every put below adds to it or overwrites it.
        Map<String, String> param = InitParams.super.buildBizParam(requestModel);

        Date skssqq = DateUtils.stringToDate(requestModel.getSkssqq());
        Date skssqz = DateUtils.stringToDate(requestModel.getSkssqz());
        param.put("taxationsys", "1");
        param.put("templatetype", requestModel.getTemplateType());
        int monthDiff = DateUtils.getMonthDiff(skssqq, skssqz);
        // Builds the last day of the year before the period end, so a period ending in year N
        // yields "(N-1)-12-31 00:00:00".
        String yearEndStr =  new SimpleDateFormat("yyyy").format(DateUtils.addYear(skssqz, -1).getTime()) + "-12-31 00:00:00";
        Date yearEndDate = DateUtils.stringToDate(yearEndStr, "yyyy-MM-dd HH:mm:ss");
        String isFirstPeriodStr = isFirstPeriod(requestModel).toString();
        param.put(IS_FIRST_PERIOD, isFirstPeriodStr);
        param.put("curyear#sedmyear", String.valueOf(DateUtils.getYearOfDate(skssqq)));
        // A first period has no earlier declaration in the same year, so "-1" is stored without
        // querying.
        if (Boolean.TRUE.toString().equalsIgnoreCase(isFirstPeriodStr) ) {
            param.put(PRE_PERIOD_SBBID, "-1");
        }else {
            String preperiodsbbid = "-1";
            Object isadjustperiod = requestModel.getExtendParams().get("isadjustperiod");
            // In an adjust period the start is the first of skssqq's month shifted back monthDiff
            // months, and the end stays skssqz. Otherwise both ends are shifted back monthDiff
            // months and the end is moved to its month's last day, giving the previous period of
            // equal length.
            if ("1".equals(isadjustperiod)) {
                preperiodsbbid = getPreSbbId(requestModel.getOrgId(),requestModel.getTemplateId(),requestModel.getTaxationsys(),
                        DateUtils.addMonth(DateUtils.getFirstDateOfMonth(skssqq) , -monthDiff), skssqz, false, null);
            }else {
                preperiodsbbid = getPreSbbId(requestModel.getOrgId(),requestModel.getTemplateId(),requestModel.getTaxationsys(),
                        DateUtils.addMonth(skssqq , -monthDiff), DateUtils.getLastDateOfMonth2(DateUtils.addMonth(skssqz , -monthDiff)), false, null);
            }
            // getPreSbbId returns null when no declaration matches, and null is replaced by the
            // "-1" sentinel.
            if (ObjectUtils.isNotEmpty(preperiodsbbid)) {//不为空
                param.put(PRE_PERIOD_SBBID, preperiodsbbid);
            }else {
                param.put(PRE_PERIOD_SBBID, "-1");
            }
            
        }
        
        //上年末申报ID
        String softwareDataSource = ItpSystemParameterBussiness.getItpNcyeDatasource(requestModel.getOrgId());
        // When the data-source parameter equals "12", the lookup targets a non-adjust declaration.
        // Any other value looks for an adjust declaration whose adjustperiod equals that value.
        boolean isAdjustPeriod = !"12".equals(softwareDataSource);
        // Passing null as the start leaves the start date unfiltered, so any declaration ending on
        // the prior year end can match.
        String preyearendsbbid = getPreSbbId(requestModel.getOrgId(),requestModel.getTemplateId(),requestModel.getTaxationsys(),
        		null, yearEndDate, isAdjustPeriod, isAdjustPeriod ? softwareDataSource : null);
        if (ObjectUtils.isNotEmpty(preyearendsbbid)) {//不为空
            param.put(PRE_YEAR_END_SBBID, preyearendsbbid);
        }else {
            param.put(PRE_YEAR_END_SBBID, "-1");
        }

        QFilter filter = new QFilter("id", "in", Arrays.asList(GYXJZ_ID, ZGYJJF_ID));
        DynamicObjectCollection itemInfo = QueryServiceHelper.query("itp_fetchitem",
                "id,name,taxationsys,biztype.number as biztype", new QFilter[]{filter});
        String isYjxcyGyxjz = null;
        String isYjxcyZgyjjf = null;
        // A row whose id equals GYXJZ_ID sets the first flag; any other returned row sets the
        // second. A flag stays null when its row is not returned.
        for(DynamicObject dy : itemInfo){
            if(GYXJZ_ID == dy.getLong("id")){
            	// Each flag is "true" only when the item's biztype number equals "YWLB0002",
            	// compared case-insensitively.
            	isYjxcyGyxjz = String.valueOf("YWLB0002".equalsIgnoreCase(dy.getString("biztype")));
            	continue;
            }else {
            	isYjxcyZgyjjf =  String.valueOf("YWLB0002".equalsIgnoreCase(dy.getString("biztype")));
			}
        }
        param.put(IS_YJXCY_GYXJZ, isYjxcyGyxjz);
        param.put(IS_YJXCY_ZGYJJF,isYjxcyZgyjjf);
        
        Object wqrIsShow = SystemParamUtil.getAppParameter("itp", "xsdysdswqrdg",requestModel.getOrgId());
        // "true" is stored only when the parameter is present and its text is "true" in any case;
        // anything else, including null, gives "false".
        if(ObjectUtils.isNotEmpty(wqrIsShow) && "true".equalsIgnoreCase(wqrIsShow.toString())) {
            param.put("isShowWqr", "true");
        }else {
            param.put("isShowWqr", "false");
        }
        
        // Encoded as "1"/"0" rather than a boolean string; "0" is written first and overwritten
        // when the switch is on.
        boolean itpXssedmdg = ItpSystemParameterBussiness.getItpXssedmdg(requestModel.getOrgId());
        param.put("itpXssedmdg", "0");
        if(itpXssedmdg) {
            param.put("itpXssedmdg","1" );
        }
        
        //校验可弥补亏损项的未确认递延所得税方案
        verifyNotConfirmKmbksDysdsPlan(requestModel.getOrgId(), requestModel.getTaxationsys(), DateUtils.stringToDate2(requestModel.getSkssqq()),
              DateUtils.stringToDate2(requestModel.getSkssqz()),
              1777705564327943168L, requestModel.getTemplateType(), param);
        
        //高新企业判断
        boolean isHighTechCompany = ItpTaxOrgCommonBusiness.checkTaxcMainIsHighTechCompany(requestModel.getOrgId(), 
              requestModel.getTaxationsys(), 
              DateUtils.stringToDate2(requestModel.getSkssqq()),
              DateUtils.stringToDate2(requestModel.getSkssqz()));
        // Stored as "1"/"0"; the same boolean also chooses the rate written next.
        param.put("isHighTechCompany", isHighTechCompany? "1":"0");
        //高新企业税率15%，否则25%
        param.put("dysds_dysdsl#dysds_snqnjts", isHighTechCompany? "15.00" : "25.00");
        
        // String.valueOf turns a missing parameter into the text "null", which is stored as is.
        String dysdszcfzfkrz = String.valueOf(SystemParamUtil.getAppParameter("itp", "dysdszcfzfkrz",requestModel.getOrgId().longValue()));
        param.put("sjjs_dysdszcfzfkrz#sjjs_empty", dysdszcfzfkrz);
        
        //弥补亏损起始年度（当期年度）
        int taxlosscropYear = DateUtils.getYearOfDate(skssqq);
        param.put("taxlosscropyear", String.valueOf(taxlosscropYear));
        String taxlossIsmbsnzgsk = String.valueOf(SystemParamUtil.getAppParameter("itp", "taxlossismbsnzgsk",requestModel.getOrgId().longValue()));
        // Only the text "true" in any case yields "1"; a missing parameter becomes "null" and so
        // "0".
        param.put("taxlosssmbsnzgsk", (ObjectUtils.isNotEmpty(taxlossIsmbsnzgsk)&& "true".equalsIgnoreCase(taxlossIsmbsnzgsk) ) ? "1" : "0");
	    param.put("tax_loss_hj#tax_loss_lapseyear", "0");
        return param;
    }

    /**
     * 判断是否为第一期
     */
    private Boolean isFirstPeriod(DeclareRequestModel requestModel) {
        String skssqq = requestModel.getSkssqq();
        // A period counts as first exactly when its start string ends with "-01-01"; skssqq must
        // be non-null.
        return skssqq.endsWith("-01-01");
    }

    /**
     * 获取上期申报Id
     * 
     */
    private String getPreSbbId(Long orgId, Long templateid, Long taxationsys, Date skssqq,
                               Date skssqz, boolean isAdjustPeriod, String adjustPeriod) {
    	// Matches declarations of the same org, template, tax system and adjust flag that end
    	// exactly on skssqz.
    	QFilter filter = new QFilter("org", "=", orgId).and("templateid", "=", templateid)
                .and("skssqz", "=", skssqz).and("taxsystem", "=", taxationsys).and("isadjustperiod", "=", isAdjustPeriod);
    	if (skssqq != null) {
    		filter.and("skssqq", "=", skssqq);
    	}
    	if (adjustPeriod != null) {
    		filter.and("adjustperiod", "=", adjustPeriod);
    	}
        DynamicObject preMain = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id", new QFilter[]{filter});
        // Returns the id as a string, or null when nothing matches.
        return preMain == null ? null : preMain.getString("id");
    }
    
    /**
     * 查询未确认的递延所得税方案，计算指定项的确认状态及历史取值并写入参数
     * @param orgId 组织
     * @param taxationsys 税收制度
     * @param startDate 所属期起
     * @param endDate 所属期止
     */
    private void verifyNotConfirmKmbksDysdsPlan(Long orgId,Long taxationsys,Date startDate,Date endDate,Long settingitemid,String templatetype, Map<String, String> param) {
        List<Long> items = new ArrayList<Long>(12);
        
        // Prior year end of the period start; it is used as both the start and end of the query
        // below, so only plans on that single date are returned.
        String qnStr =  new SimpleDateFormat("yyyy").format(DateUtils.addYear(startDate, -1).getTime()) + "-12-31 00:00:00";

        //查询上年末的未确认方案项
        items.addAll(NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanItemsByOrgAndPeriod(orgId, 
              taxationsys, DateUtils.stringToDate2(qnStr), DateUtils.stringToDate2(qnStr))); 
        
        // kmbksWqr is "true" when the setting item appears among the prior year end's unconfirmed
        // plan items.
        if(items.contains(settingitemid)) {
            //上年末为未确认
            param.put("kmbksWqr", "true"); 
        }else {
            param.put("kmbksWqr", "false"); 
        }
        
        //所属期年初
        String startDateStr = DateUtils.format(DateUtils.getFirstDateOfYear(startDate)) ;
        //是否为第一期判断
        boolean isFirstPeriod = false;
        // Compares milliseconds, so startDate must carry no time part; it is a first period when
        // it equals January 1 of the end date's year.
        if(DateUtils.getFirstDateOfYear(endDate).getTime() == startDate.getTime()) {
        	isFirstPeriod = true;
        }
        //按组织、税收制度、年初及所属期查询未确认方案
        List<Map<String, Object>> queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys = NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(orgId, 
              taxationsys, DateUtils.stringToDate2(startDateStr), startDate, endDate);  
        //计算各项的确认状态
        Map<String, Map<String, Object>> calculateFetchitemsPlan = NotConfirmDysdsPlanBussiness.calculateFetchitemsPlan(queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys, 
              Collections.singletonList(settingitemid), startDate, endDate, isFirstPeriod );          
        //查询历史期间单元格取值
        Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule = queryHistoryPeriodCellVaule(calculateFetchitemsPlan, 
              Collections.singletonList(settingitemid),templatetype,orgId,startDate, endDate, isFirstPeriod);     
        
        //所属期起止月份差
        int month = DateUtils.getMonthOfDate(endDate) - DateUtils.getMonthOfDate(startDate);
        //当期方案
        Map<String, Object> currentPlan = calculateFetchitemsPlan.get("currentPlan");
        // currentPlan must be present and hold both lists; the unchecked casts assume these are
        // lists of Long ids.
        List<Long> dqwqrList = (List<Long>) currentPlan.get("wqrList");
        List<Long> dqqrList = (List<Long>) currentPlan.get("qrList");
        //未确认转确认、确认转未确认
        Map<String, Object> wqrToQrMap = calculateFetchitemsPlan.get("wqrToQr");
        Map<String, Object> qrToWqrMap = calculateFetchitemsPlan.get("qrToWqr");
        //历史取数附表
        Map<String, Map<String, String>> kmbksHisToryDataMap = queryHistoryPeriodCellVaule.get("kmbksHisToryDataMap");//key=期间

        // Defaults keep both history values at "0.00" unless a status change below supplies
        // products.
        param.put("historyKmbksZdqsValue", "0.00");
        param.put("historyKmbksBntzValue", "0.00");
        String isFirstQr = "false";
        // A first period only reports whether the item is confirmed now; it never sets isDqQr,
        // isDqWqr or the change flags.
        if (isFirstPeriod) {
        	//是否为第一期
            if(dqqrList.contains(settingitemid)) {
                isFirstQr = "true";
            }
            param.put("isFirstPeriod", "true");
            param.put("isFirstQr", isFirstQr);
        }else {
            //不是第一期
        	param.put("isFirstQr", isFirstQr);
            param.put("isFirstPeriod", "false");
            // A confirmed item reports an unconfirmed-to-confirmed change, if any, with history
            // values taken from the period where that change's plan ended.
            if(dqqrList.contains(settingitemid)) {
            	param.put("isDqQr", "true");
                param.put("isDqWqr", "false");
                //当期已确认
                if(wqrToQrMap.containsKey(String.valueOf(settingitemid))) {
                    Map<String, String> cellValue = calculateHistoryCellValue(wqrToQrMap, String.valueOf(settingitemid),
                            kmbksHisToryDataMap, month);
                    param.put("isWqrToQrMap", "true");
                    param.put("historyKmbksZdqsValue", ObjectUtils.isNotEmpty(cellValue.get("zdqs")) ? cellValue.get("zdqs") : "0.00");
                    param.put("historyKmbksBntzValue", ObjectUtils.isNotEmpty(cellValue.get("bntz")) ? cellValue.get("bntz") : "0.00");
                }else {
                    param.put("isWqrToQrMap", "false");
                }
                param.put("isQrToWqrMap", "false");
            }else if(dqwqrList.contains(settingitemid)){
                param.put("isDqWqr", "true");
                param.put("isDqQr", "false");
                //当期未确认
                if(qrToWqrMap.containsKey(String.valueOf(settingitemid))) {
                    Map<String, String> cellValue = calculateHistoryCellValue(qrToWqrMap, String.valueOf(settingitemid), 
                            kmbksHisToryDataMap, month);
                    param.put("isQrToWqrMap", "true");
                    param.put("historyKmbksZdqsValue", ObjectUtils.isNotEmpty(cellValue.get("zdqs")) ? cellValue.get("zdqs") : "0.00");
                    param.put("historyKmbksBntzValue", ObjectUtils.isNotEmpty(cellValue.get("bntz")) ? cellValue.get("bntz") : "0.00");
                }else {
                    param.put("isQrToWqrMap", "false");
                }
                param.put("isWqrToQrMap", "false");
            }
        }
        
    }
    
    /**
     * 按方案止期所在期间取历史单元格值，计算bntz与zdqs（两单元格相乘后除以100，保留两位小数）
     */
    private Map<String, String> calculateHistoryCellValue(Map<String, Object> planMap, String bbId,
            Map<String, Map<String, String>> cellvalueMap, int month) {
        // Both results start at "0.00", which is returned unchanged when the plan has no end date
        // or no stored period matches.
        Map<String, String> resultMap = new HashMap<>(12);
        resultMap.put("zdqs", "0.00");
        resultMap.put("bntz", "0.00");
        // The caller has checked containsKey, so the pair is expected to be non-null; only its
        // right date, the plan end, decides the period.
        ImmutablePair<Date, Date> immutablePair = (ImmutablePair<Date, Date>) planMap.get(bbId);
        Date left = immutablePair.getLeft();
        Date right = immutablePair.getRight();
        String value = "0";
        if (ObjectUtils.isNotEmpty(right)){
            String format = "";
            //按月
	        if (month == 0) {
	            format = DateUtils.format(DateUtils.getFirstDateOfMonth(right)) + "_" + DateUtils.format(right);
	        } else {
                // For quarterly spans the key covers the whole quarter containing right, from its
                // first month's first day to the quarter's last day.
                Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(right);
                Date lastDateOfSeason = DateUtils.getLastDateOfSeason(firstDateOfSeason);
                format = DateUtils.format(DateUtils.getFirstDateOfMonth(firstDateOfSeason)) + "_" + DateUtils.format(lastDateOfSeason);
	        }
	        if(cellvalueMap.containsKey(format)) {
                Map<String, String> bdxmMap = cellvalueMap.get(format);
                // A missing cell is read as "0", which makes its product "0.00"; non-numeric text
                // would make the BigDecimal constructor throw NumberFormatException.
                String dysds_bnbd_tz = bdxmMap.get("dysds_dysdsl#dysds_bnbd_tz") != null ? bdxmMap.get("dysds_dysdsl#dysds_bnbd_tz") : "0";
                String zcycgl_bnbd_tz = bdxmMap.get("zcycgl_kmbss#zcycgl_bnbd_tz") != null ? bdxmMap.get("zcycgl_kmbss#zcycgl_bnbd_tz") : "0";
                String zcycgl_bnbd_zdqs = bdxmMap.get("zcycgl_kmbss#zcycgl_bnbd_zdqs") != null ? bdxmMap.get("zcycgl_kmbss#zcycgl_bnbd_zdqs") : "0";
                String dysds_bnbd_zdqs = bdxmMap.get("dysds_dysdsl#dysds_bnbd_zdqs") != null ? bdxmMap.get("dysds_dysdsl#dysds_bnbd_zdqs") : "0";
                
                // Rounding mode 4 is BigDecimal.ROUND_HALF_UP at scale 2. For example, a rate cell
                // of 25 and an amount of 1000.00 give 25 × 1000.00 / 100 = 250.00.
                resultMap.put("bntz",new BigDecimal(dysds_bnbd_tz).multiply(new BigDecimal(zcycgl_bnbd_tz)).divide(new BigDecimal("100"),2,4).toString());
                resultMap.put("zdqs",new BigDecimal(zcycgl_bnbd_zdqs).multiply(new BigDecimal(dysds_bnbd_zdqs)).divide(new BigDecimal("100"),2,4).toString());
            }
        }
        return resultMap;
    }
    
    /**
     * 查询历史期间单元格取值，第一期返回空
     * 单元格：zcycgl_kmbss#zcycgl_bnbd_zdqs, zcycgl_kmbss#zcycgl_bnbd_tz, dysds_dysdsl#dysds_bnbd_zdqs, dysds_dysdsl#dysds_bnbd_tz
     */
    private Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule(Map<String, Map<String, Object>> calculateFetchitemsPlan, 
          List<Long> bbxmIdList,String templatetype,Long orgId,Date skssqq, Date skssqz, boolean isFirstPeriod){
        // A first period has no earlier period in the year, so no query is made.
        if (isFirstPeriod) {
        	return new HashMap<>();
        }
        
        // The "sdsjt_jt" template reads "jtzt" account-set records; every other template reads
        // "bdzt".
        String accountsettype = "sdsjt_jt".equalsIgnoreCase(templatetype) ? "jtzt" : "bdzt";
        QFilter filter = new QFilter("accountsettype", "=", accountsettype);
        //查询动态列多值明细单元格取值
        Map<String, Map<String, Map<String, String>>> kmbksHisToryDataMap = queryMultiDetailDynCellValue(templatetype,orgId,skssqq, skssqz,filter,
              Arrays.asList(
                    "zcycgl_kmbss#zcycgl_bnbd_zdqs", "zcycgl_kmbss#zcycgl_bnbd_tz",
                    "dysds_dysdsl#dysds_bnbd_zdqs", "dysds_dysdsl#dysds_bnbd_tz"
                    )); 
        // The result holds a single "kmbksHisToryDataMap" entry keyed by "start_end" period
        // strings.
        return kmbksHisToryDataMap;
    }
    
    /**
     * 查询动静态列多值明细表数据
     */
    private Map<String, Map<String, Map<String, String>>> queryMultiDetailDynCellValue(String templatetype, Long orgId, Date skssqq, Date skssqz,QFilter qFilter,List<String> cellItemList){
        
        Map<String, Map<String, Map<String, String>>> resultMap = new HashMap<>(12);
        // Month-of-year difference of the current period, for example 0 for monthly and 2 for
        // quarterly, used to keep only records of the same span.
        int month = DateUtils.getMonthOfDate(skssqz) - DateUtils.getMonthOfDate(skssqq);
        //查询年初至所属期止的申报记录
        DynamicObject[] dynamicObjects = ItpMultiDataQueryBussiness.queryMutliMainTableData(templatetype, orgId, 
              DateUtils.getFirstDateOfYear(skssqq), skssqz,qFilter);
        //与当期跨度相同的申报记录ID
        List<Long> idList = new ArrayList<>(12);
        // Only records whose start-to-end month difference equals the current one are kept, so a
        // quarterly request ignores monthly records from the same year.
        if(ObjectUtils.isNotEmpty(dynamicObjects)) {
            for(DynamicObject dynamicObject : dynamicObjects) {
                Date skssqq1 = dynamicObject.getDate("skssqq");
                Date skssqz1 = dynamicObject.getDate("skssqz");
                if (DateUtils.getMonthOfDate(skssqz1) - DateUtils.getMonthOfDate(skssqq1) == month) {
                    idList.add(dynamicObject.getLong("id"));
                }
            }
        }
        //按申报记录ID查询单元格取值
        Map<String, Map<String, String>> historyDataMap = ItpMultiDataQueryBussiness.queryMultiDetailFixCellValue(idList, cellItemList);
        //按期间（所属期起_所属期止）组装单元格取值
        Map<String, Map<String, String>> resultHistoryDataMap = new HashMap<>(12);
        //遍历组装数据
        if(ObjectUtils.isNotEmpty(historyDataMap)) {
            // Walks all records again, but only ids returned by the detail query, which were drawn
            // from the same-span ids, are added.
            for(DynamicObject dynamicObject : dynamicObjects) {
                String id = dynamicObject.getString("id");
                Date skssqq1 = dynamicObject.getDate("skssqq");
                Date skssqz1 = dynamicObject.getDate("skssqz");
                // The key uses the same "start_end" format that calculateHistoryCellValue rebuilds
                // from a plan's end date.
                String mapkey = DateUtils.format(skssqq1) + "_" +  DateUtils.format(skssqz1);
                if (historyDataMap.containsKey(id)) {
                    if(!resultHistoryDataMap.containsKey(mapkey)) {
                        HashMap<String, String> periodData = new HashMap<>(2);
                        resultHistoryDataMap.put(mapkey,periodData);
                    }
                    // Several records with the same period share one entry; for a repeated cell
                    // the record met later overwrites the earlier value.
                    resultHistoryDataMap.get(mapkey).putAll(historyDataMap.get(id));
                    // startDate and endDate are stored alongside the cell values in each period's
                    // map.
                    resultHistoryDataMap.get(mapkey).put("startDate", DateUtils.format(skssqq1));
                    resultHistoryDataMap.get(mapkey).put("endDate", DateUtils.format(skssqz1));
                }
            }
        }
        // With no matching records the wrapped map is empty, and every lookup by
        // calculateHistoryCellValue then falls back to "0.00".
        resultMap.put("kmbksHisToryDataMap", resultHistoryDataMap);
        return resultMap;
    }
    
}
