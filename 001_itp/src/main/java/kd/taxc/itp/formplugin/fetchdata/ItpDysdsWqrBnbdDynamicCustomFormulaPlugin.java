/*
 * Builds cell formulas for two target dynamic rows of a declaration form and returns them as a map
 * from cell key to FormulaVo. queryByDeclareRequestModel first gathers the source rows and their
 * project ids from the request's dynamic rows. It stops early when the isShowWqr switch is off or
 * a required parameter is blank. Otherwise NotConfirmDysdsPlanBussiness reports which ids are
 * confirmed or unconfirmed in the current period, and outside the year's first period
 * queryMultiDetailDynCellValue loads earlier declarations' values and rates by period.
 * buildDynFormula and calculateCellFormal then choose, per row and column, the cell's own value,
 * the current amount times the rate, or a form adjusted by calculateHistoryCellValue.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.baseinfo.NotConfirmDysdsPlanBussiness;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 各申报期未确认本年本地数扩展实现
 */
public class ItpDysdsWqrBnbdDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    /**
     * Shared static logger; calculateCellFormal writes the confirmed-list size, matched ids and
     * each produced formula to it at info level.
     */
    private static Log logger = LogFactory.getLog(ItpDysdsWqrBnbdDynamicCustomFormulaPlugin.class);

    /**
     * Every return hands back formulaMap, which is empty when isShowWqr is not "true", a required
     * parameter is blank or no project id is found; otherwise buildDynFormula fills it in place.
     */
    @Override
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> formulaMap = new HashMap<>();
        // Keeps the row lists of the two source rows, keyed by row number, so that the id
        // collection below and buildDynFormula can both reach them.
        Map<String, List<Map<String, String>>> zcycglMap = new HashMap<String, List<Map<String, String>>>(2);
        if (ObjectUtils.isNotEmpty(dynList)) {
            for (DynamicRowModel dyn : dynList) {
                String dynRowNo = dyn.getDynRowNo();
                if ("zcycgl_gaap_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo) || "zcycgl_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                    zcycglMap.put(dynRowNo, dyn.getRowList());
                }
            }
        }

        // Blank defaults make the later emptiness check reject a null request; isShowWqr becomes
        // "true" only when the business map carries "true", compared ignoring case.
        String orgId = "";
        String taxationsysId = "";
        String startdate = "";
        String enddate = "";
        String accountsettype = "";
        String isShowWqr = "false";
        if (ObjectUtils.isNotEmpty(requestModel)) {
            orgId = String.valueOf(requestModel.getOrgId());
            taxationsysId = requestModel.getTaxationsys().toString();
            startdate = requestModel.getSkssqq();
            enddate = requestModel.getSkssqz();
            // accountsettype is taken only from the extend params; without it the method returns
            // an empty map further down.
            if (requestModel.getExtendParams().containsKey("accountsettype")) {
                accountsettype = requestModel.getExtendParams().get("accountsettype").toString();
            }
            if (ObjectUtils.isNotEmpty(requestModel.getBusinessMap()) && "true".equalsIgnoreCase(requestModel.getBusinessMap().get("isShowWqr"))) {
                isShowWqr = "true";
            }
        }
        // Switch off means no formulas and no queries.
        if ("false".equalsIgnoreCase(isShowWqr)) {
            return formulaMap;
        }

        // Every value under a key ending in "_bbxm" in any source row is parsed as a long; a
        // non-numeric value throws NumberFormatException, and repeated ids are kept as duplicates.
        List<Long> bbxmIdList = new ArrayList<Long>(12);
        if (ObjectUtils.isNotEmpty(zcycglMap)) {
            Set<Map.Entry<String, List<Map<String, String>>>> entries = zcycglMap.entrySet();
            for (Map.Entry<String, List<Map<String, String>>> entry : entries) {
                List<Map<String, String>> entryValueList = entry.getValue();
                if (ObjectUtils.isNotEmpty(entryValueList)) {
                    for (Map<String, String> map : entryValueList) {
                        Set<Map.Entry<String, String>> entrySet = map.entrySet();
                        for (Map.Entry<String, String> entryItem : entrySet) {
                            String okey = entryItem.getKey();
                            String ovalue = entryItem.getValue();
                            if (okey.endsWith("_bbxm")) {
                                bbxmIdList.add(Long.parseLong(ovalue));
                            }
                        }
                    }
                }
            }
        }

        // All five parameters are required; the ids gathered above go unused when any of them is
        // blank.
        if (ObjectUtils.isEmpty(orgId)
                || ObjectUtils.isEmpty(taxationsysId)
                || ObjectUtils.isEmpty(startdate)
                || ObjectUtils.isEmpty(enddate)
                || ObjectUtils.isEmpty(accountsettype)) {
            return formulaMap;
        }

        // "jtzt" selects the sdsjt_jt template and every other account-set type selects sdsjt_bd;
        // queryHistoryPeriodCellVaule maps the template back to "jtzt" or "bdzt" for its filter.
        String templatetype = "jtzt".equalsIgnoreCase(accountsettype) ? "sdsjt_jt" : "sdsjt_bd";
        Date skssqq = DateUtils.stringToDate2(startdate);
        Date skssqz = DateUtils.stringToDate2(enddate);

        // With no project ids there is nothing to look up, so the map is returned empty.
        if (ObjectUtils.isNotEmpty(bbxmIdList)) {

            //获取本年初
            String start = DateUtils.format(DateUtils.getFirstDateOfYear(skssqq));
            // The period counts as first only when its start equals the first date of its year to
            // the millisecond; in that case no earlier period of the year exists to adjust
            // against.
            boolean isFirstPeriod = false; //是否是第一个期间
            if (DateUtils.getFirstDateOfYear(skssqq).getTime() == skssqq.getTime()) {
                isFirstPeriod = true;
            }
            // Plans are read from the year start through the current period, so ids listed in
            // earlier periods of the year are included.
            List<Map<String, Object>> planList = NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(
                    Long.parseLong(orgId), Long.parseLong(taxationsysId),
                    DateUtils.stringToDate2(start), skssqq, skssqz);

            // buildDynFormula reads this result under the keys "currentPlan", "wqrToQr" and
            // "qrToWqr".
            Map<String, Map<String, Object>> calculateFetchitemsPlan = NotConfirmDysdsPlanBussiness.calculateFetchitemsPlan(planList, bbxmIdList, skssqq, skssqz, isFirstPeriod);
            // The result is empty in the first period; otherwise it always carries the keys
            // "zcycgl_bnbd_zdqs" and "zcycgl_bnbd_tz".
            Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule = queryHistoryPeriodCellVaule(calculateFetchitemsPlan, bbxmIdList, templatetype, Long.parseLong(orgId), skssqq, skssqz, isFirstPeriod);
            buildDynFormula(skssqq, skssqz, calculateFetchitemsPlan, formulaMap, dynList, zcycglMap, isFirstPeriod, queryHistoryPeriodCellVaule);

        }

        return formulaMap;
    }

    /**
     * 拼装历史数据
     *
     * @param calculateFetchitemsPlan 获取项
     * @param bbxmIdList              数据ID
     * @param templatetype            模板类型
     * @param orgId                   组织ID
     * @param skssqq                  开始日期
     * @param skssqz                  结束日期
     * @param isFirstPeriod           是否第一个期间
     * @return 历史期间单元格数据
     */
    private Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule(Map<String, Map<String, Object>> calculateFetchitemsPlan,
                                                                                     List<Long> bbxmIdList, String templatetype, Long orgId,
                                                                                     Date skssqq, Date skssqz, boolean isFirstPeriod) {
        // Calculated formulas for the first period never read history, so nothing is queried.
        if (isFirstPeriod) {
            return new HashMap<>();
        }
        // Rebuilds the account-set type from the template, so any type other than "jtzt" is
        // filtered as "bdzt".
        String accountsettype = "sdsjt_jt".equalsIgnoreCase(templatetype) ? "jtzt" : "bdzt";
        QFilter filter = new QFilter("accountsettype", "=", accountsettype);
        Map<String, Map<String, Map<String, String>>> queryMultiDetailDynCellValue = queryMultiDetailDynCellValue(templatetype, orgId, skssqq, skssqz, filter, bbxmIdList);

        return queryMultiDetailDynCellValue;
    }

    /**
     * 构建动态公式
     *
     * @param skssqq           开始日期
     * @param skssqz           结束日期
     * @param calculateFetchitemsPlan 计划
     * @param formulaMap       公式结果map
     * @param dynList          动态行集合
     */
    private void buildDynFormula(Date skssqq, Date skssqz, Map<String, Map<String, Object>> calculateFetchitemsPlan, Map<String, FormulaVo> formulaMap, List<DynamicRowModel> dynList,
                                 Map<String,List<Map<String,String>>> zcycglMap, boolean isFirstPeriod, Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule) {
        // A missing plan or no target rows leaves formulaMap unchanged.
        if (ObjectUtils.isEmpty(calculateFetchitemsPlan)) {
            return;
        }
        if(ObjectUtils.isEmpty(dynList))return;

        // Period length in months: a monthly period gives 0, and a quarter starting in month 4 and
        // ending in month 6 gives 2; calculateHistoryCellValue uses it to rebuild the history key.
        int month=DateUtils.getMonthOfDate(skssqz)-DateUtils.getMonthOfDate(skssqq);
        // wqrList and qrList hold the ids unconfirmed and confirmed in the current period; the two
        // maps below are keyed by the id as a string, and ids found in them get the
        // history-adjusted formulas.
        Map<String, Object> currentPlan =calculateFetchitemsPlan.get("currentPlan");
        List<Long> dqwqrList = (List<Long>)currentPlan.get("wqrList");
        List<Long> dqqrList = (List<Long>)currentPlan.get("qrList");
        Map<String, Object> wqrToQrMap =calculateFetchitemsPlan.get("wqrToQr");
        Map<String, Object> qrToWqrMap=calculateFetchitemsPlan.get("qrToWqr");

        // Both are null in the first period; calculateCellFormal reads history only outside the
        // first period.
        Map<String, Map<String, String>> zdqsMap =queryHistoryPeriodCellVaule.get("zcycgl_bnbd_zdqs");
        Map<String, Map<String, String>> tzMap =queryHistoryPeriodCellVaule.get("zcycgl_bnbd_tz");

        // dqsdswqr_gaapzsxcy_sh_xm#1 reads source row zcycgl_gaap_zsxcy_cyxm#1,
        // dysdswqr_zsxcy_sh_xm#1 reads zcycgl_zsxcy_cyxm#1, and all other rows get no formulas.
        for(DynamicRowModel dyn :dynList){
            String dynRowNo = dyn.getDynRowNo();
            if ("dqsdswqr_gaapzsxcy_sh_xm#1".equalsIgnoreCase(dynRowNo)) {
                List<Map<String, String>> mapList = zcycglMap.get("zcycgl_gaap_zsxcy_cyxm#1");
                List<Map<String, String>> rowList =dyn.getRowList();

                // The dysds_bnbd_zdqs column of the target row is derived from the source row's
                // zcycgl_bnbd_zdqs column and the zdqs history; the next call does the same for
                // the tz columns.
                calculateCellFormal(mapList,rowList,
                        "dqsdswqr_gaapzsxcy_sh_xm#","#dysds_bnbd_zdqs","zcycgl_gaap_zsxcy_cyxm#zcycgl_bbxm","zcycgl_gaap_zsxcy_cyxm#","#zcycgl_bnbd_zdqs",zdqsMap,
                        formulaMap,isFirstPeriod,month,dqwqrList,dqqrList,wqrToQrMap,qrToWqrMap);

                calculateCellFormal(mapList,rowList,
                        "dqsdswqr_gaapzsxcy_sh_xm#","#dysds_bnbd_tz","zcycgl_gaap_zsxcy_cyxm#zcycgl_bbxm","zcycgl_gaap_zsxcy_cyxm#","#zcycgl_bnbd_tz",tzMap,
                        formulaMap,isFirstPeriod,month,dqwqrList,dqqrList,wqrToQrMap,qrToWqrMap);

            }else if("dysdswqr_zsxcy_sh_xm#1".equalsIgnoreCase(dynRowNo)){
                List<Map<String, String>> mapList = zcycglMap.get("zcycgl_zsxcy_cyxm#1");
                List<Map<String, String>> rowList =dyn.getRowList();

                // The tz and zdqs calls write disjoint keys, so their order does not change the
                // result.
                calculateCellFormal(mapList,rowList,
                        "dysdswqr_zsxcy_sh_xm#","#dysds_bnbd_tz","zcycgl_zsxcy_cyxm#zcycgl_bbxm","zcycgl_zsxcy_cyxm#","#zcycgl_bnbd_tz",tzMap,
                        formulaMap,isFirstPeriod,month,dqwqrList,dqqrList,wqrToQrMap,qrToWqrMap);
                calculateCellFormal(mapList,rowList,
                        "dysdswqr_zsxcy_sh_xm#","#dysds_bnbd_zdqs","zcycgl_zsxcy_cyxm#zcycgl_bbxm","zcycgl_zsxcy_cyxm#","#zcycgl_bnbd_zdqs",zdqsMap,
                        formulaMap,isFirstPeriod,month,dqwqrList,dqqrList,wqrToQrMap,qrToWqrMap);
            }
        }
    }
        /**
         * 获取当前计算公式
         * @param mapList
         * @param rowList
         * @param prefix
         * @param suffix
         * @param oldBbxmItem
         * @param oldBbxmFix
         * @param oldAmountFix
         * @param historyDataMap
         * @param formulaMap
         */
    private void calculateCellFormal(List<Map<String, String>> mapList, List<Map<String, String>> rowList,
                                     String prefix,String suffix ,String oldBbxmItem, String oldBbxmFix, String oldAmountFix, Map<String, Map<String,String>>historyDataMap, Map<String, FormulaVo> formulaMap,
                                     boolean isFirstPeriod,int month,List<Long> dqwqrList,List<Long> dqqrList,Map<String, Object> wqrToQrMap,Map<String, Object> qrToWqrMap){
            // Target row i is matched to source row i by position, so the source needs at least as
            // many rows as the target, or mapList.get throws IndexOutOfBoundsException.
            if(ObjectUtils.isEmpty(mapList)||ObjectUtils.isEmpty(rowList))return;
            for(int i=0;i<rowList.size();i++){
                FormulaVo formulaVo = new FormulaVo();
                formulaVo.setFormulaType("1");
                // Prefix "dqsdswqr_gaapzsxcy_sh_xm#", i = 0 and suffix "#dysds_bnbd_zdqs" give
                // "dqsdswqr_gaapzsxcy_sh_xm#1#dysds_bnbd_zdqs"; the same suffix also names the
                // rate cell dysds_dysdsl#dysds_bnbd_zdqs.
                String formulaKey = prefix + (i + 1) + suffix;
                formulaVo.setFormulaKey(formulaKey);
                Map<String, String> map = mapList.get(i);
                String formula = "";
                // A source row without a project id, or an id in neither list, leaves formula
                // empty, so no entry is written; a non-numeric id makes Long.parseLong throw.
                if (map.containsKey(oldBbxmItem)) {
                    String bbId = map.get(oldBbxmItem);
                    if(isFirstPeriod){//第一个期间
                        if(dqqrList.contains(Long.parseLong(bbId))){
                            formula="{P["+formulaKey+"]}";
                        }else if(dqwqrList.contains(Long.parseLong(bbId))){
                            // The source amount times the rate as a percent, rounded to two
                            // decimals: an amount of 1000 at rate 25 gives 250.00.
                            formula="DataFormatUtils.decimalFormat({Q["+oldBbxmFix+(i + 1) + oldAmountFix +"]} * {Q["+"dysds_dysdsl"+suffix+"]} / 100  ,'#.00')";
                        }
                    }else{
                        logger.info("dqqrList size :{}",dqqrList.size());
                        if(dqqrList.contains(Long.parseLong(bbId))){//当前期已确认
                            logger.info("dqqrList.contains :{}",bbId);
                            // A currently confirmed id listed in wqrToQr takes only the history
                            // term, e.g. "(1000 * 25) / 100", or "0" when no matching period is
                            // stored.
                            if(wqrToQrMap.containsKey(bbId)){
                                String value =calculateHistoryCellValue(wqrToQrMap, bbId, historyDataMap,month);
                                formula=value;
                            }else{
                                formula="{P["+formulaKey+"]}";
                            }
                        }else if(dqwqrList.contains(Long.parseLong(bbId))){//当前期未确认
                            // A currently unconfirmed id listed in qrToWqr takes the current
                            // amount times the rate minus the rounded history term: 250.00 minus
                            // 100.00 when the stored value is 400 at rate 25.
                            if(qrToWqrMap.containsKey(bbId)){
                                String value =calculateHistoryCellValue(qrToWqrMap, bbId, historyDataMap,month);
                                formula="DataFormatUtils.decimalFormat({Q["+oldBbxmFix+(i + 1) + oldAmountFix +"]} * {Q["+"dysds_dysdsl"+suffix+"]} /100 ,'#.00') -  DataFormatUtils.decimalFormat("+value+" ,'#.00')";
                            }else{
                                formula="DataFormatUtils.decimalFormat({Q["+oldBbxmFix+(i + 1) + oldAmountFix +"]} * {Q["+"dysds_dysdsl"+suffix+"]} / 100  ,'#.00')";
                            }
                        }
                    }
                }
                // Only non-empty formulas are stored, and an existing entry under the same key is
                // replaced.
                if(ObjectUtils.isNotEmpty(formula)) {
                    logger.info("formula:{} {}",formulaKey, formula);
                    formulaVo.setFormula(formula);
                    formulaMap.put(formulaKey, formulaVo);
                }
            }
    }

    /**
     * Loads the year-to-date declarations whose period length matches the current one and regroups
     * their project cell values by period. The result maps each column name to a "start_end"
     * period key, then to the fetched values plus "startDate", "endDate" and "taxrate". Both
     * column keys are always present.
     */
    private Map<String, Map<String, Map<String, String>>> queryMultiDetailDynCellValue(String templatetype, Long orgId, Date skssqq, Date skssqz, QFilter qFilter, List<Long> fetchitemList) {

        Map<String, Map<String,Map<String,String>>> resultMap = new HashMap<>(12);
        int month = DateUtils.getMonthOfDate(skssqz)-DateUtils.getMonthOfDate(skssqq);
        // Reads declarations from the first date of the year up to the current period end,
        // narrowed by the account-set filter.
        DynamicObject[] dynamicObjects =ItpMultiDataQueryBussiness.queryMutliMainTableData(templatetype,orgId,DateUtils.getFirstDateOfYear(skssqq),skssqz,qFilter);
        List<Long> idList = new ArrayList<Long>(12);
        if(ObjectUtils.isNotEmpty(dynamicObjects)){
            for(DynamicObject dynamicObject:dynamicObjects){
                Date skssqq1 = dynamicObject.getDate("skssqq");
                Date skssqz1 = dynamicObject.getDate("skssqz");
                // Keeps only declarations whose month span equals the current one, so monthly
                // history is compared with monthly and quarterly with quarterly.
                if (DateUtils.getMonthOfDate(skssqz1)-DateUtils.getMonthOfDate(skssqq1)==month){
                    idList.add(dynamicObject.getLong("id"));
                }
            }
        }
        // Values of the zdqs and tz columns for both source rows, limited to the requested project
        // ids and keyed by declaration id.
        Map<String, Map<String,String>> bnbdzdMap = ItpMultiDataQueryBussiness.queryMultiDetailDynCellValue(idList,Arrays.asList("zcycgl_gaap_zsxcy_cyxm#1","zcycgl_zsxcy_cyxm#1"),"zcycgl_bbxm", "zcycgl_bnbd_zdqs",fetchitemList);
        Map<String, Map<String,String>> bnbdtzMap = ItpMultiDataQueryBussiness.queryMultiDetailDynCellValue(idList,Arrays.asList("zcycgl_gaap_zsxcy_cyxm#1","zcycgl_zsxcy_cyxm#1"),"zcycgl_bbxm", "zcycgl_bnbd_tz",fetchitemList);

        // Fixed cells holding each column's rate, keyed by declaration id; they are stored as
        // "taxrate" below.
        Map<String, Map<String,String>> multiDetailFixCellValue = ItpMultiDataQueryBussiness.queryMultiDetailFixCellValue(idList,Arrays.asList("dqsds_sl#dqsds_bndb_zdqs","dqsds_sl#dqsds_bndb_tz"));
        Map<String, Map<String,String>> resultbnbdzdMap = new HashMap<>(12);
        Map<String, Map<String,String>> resultbnbdtzMap = new HashMap<>(12);
        if(ObjectUtils.isNotEmpty(bnbdzdMap)||ObjectUtils.isNotEmpty(bnbdtzMap)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String id=dynamicObject.getString("id");
                Date skssqq1 = dynamicObject.getDate("skssqq");
                Date skssqz1 = dynamicObject.getDate("skssqz");
                // This key format must match the one calculateHistoryCellValue rebuilds, or
                // history lookups find nothing.
                String mapkey=DateUtils.format(skssqq1)+"_"+DateUtils.format(skssqz1);
                if(bnbdzdMap.containsKey(id)){
                    if (!resultbnbdzdMap.containsKey(mapkey)){
                        HashMap<String,String> innerMap= new HashMap<String,String>(2);
                        resultbnbdzdMap.put(mapkey,innerMap);
                    }
                    // Declarations with the same period merge into one map, and a later one
                    // overwrites equal keys.
                    resultbnbdzdMap.get(mapkey).putAll(bnbdzdMap.get(id));
                    resultbnbdzdMap.get(mapkey).put("startDate",DateUtils.format(skssqq1));
                    resultbnbdzdMap.get(mapkey).put("endDate",DateUtils.format(skssqz1));
                    // Each column keeps its own rate cell: dqsds_bndb_zdqs here, dqsds_bndb_tz for
                    // the tz map.
                    resultbnbdzdMap.get(mapkey).put("taxrate",multiDetailFixCellValue.get(id).get("dqsds_sl#dqsds_bndb_zdqs"));

                }
                if(bnbdtzMap.containsKey(id)){
                    if (!resultbnbdtzMap.containsKey(mapkey)){
                        resultbnbdtzMap.put(mapkey,new HashMap<String,String>());
                    }
                    resultbnbdtzMap.get(mapkey).putAll(bnbdtzMap.get(id));
                    resultbnbdtzMap.get(mapkey).put("startDate",DateUtils.format(skssqq1));
                    resultbnbdtzMap.get(mapkey).put("endDate",DateUtils.format(skssqz1));
                    resultbnbdtzMap.get(mapkey).put("taxrate",multiDetailFixCellValue.get(id).get("dqsds_sl#dqsds_bndb_tz"));
                }
            }
        }
        resultMap.put("zcycgl_bnbd_zdqs",resultbnbdzdMap);
        resultMap.put("zcycgl_bnbd_tz",resultbnbdtzMap);
        return resultMap;
    }


    /**
     * 计算历史单元格值
     *
     * @param planMap         获取项数据Map
     * @param bbId            报表ID
     * @param cellvalueMap    累计数Map
     * @param month           月份
     * @return 历史单元格数据
     */
    private String calculateHistoryCellValue(Map<String, Object> planMap, String bbId,  Map<String, Map<String, String>> cellvalueMap, int month) {
        // The pair's right date selects the stored period whose values are used; when it is empty
        // the method returns "0".
        ImmutablePair<Date,Date> immutablePair= (ImmutablePair<Date,Date> )planMap.get(bbId);
        Date right = immutablePair.right;
        String value="0";
        if (ObjectUtils.isNotEmpty(right)){
            String format="";
            // For a monthly span the key runs from the first day of the right date's month to the
            // right date itself; otherwise it covers the quarter containing the right date, from
            // its first day to its last.
            if(month==0){
                format=DateUtils.format(DateUtils.getFirstDateOfMonth(right))+"_"+DateUtils.format(right);
            }else{
                Date firstDateOfSeason =DateUtils.getFirstDateOfSeason(right);
                Date lastDateOfSeason =DateUtils.getLastDateOfSeason(firstDateOfSeason);
                format=DateUtils.format(DateUtils.getFirstDateOfMonth(firstDateOfSeason))+"_"+DateUtils.format(lastDateOfSeason);
            }
            // When the period is stored, a missing value or rate counts as "0", and the result is
            // a formula fragment: value 1000 at rate 25 gives "(1000 * 25) / 100", which evaluates
            // to 250.
            if(cellvalueMap.containsKey(format)){
                Map<String, String> bdxmMap =cellvalueMap.get(format);
                value =bdxmMap.get(bbId)!=null?bdxmMap.get(bbId):"0";
                String taxrate =bdxmMap.get("taxrate")!=null?bdxmMap.get("taxrate"):"0";
                value = "("+value+" * "+taxrate+") / 100";
            }
        }
        return value;
    }

}
