/*
 * Builds the starting rows of the loss carry-forward grid, stored under the key
 * "tax_loss_jzgl_xm#1", for one organisation, tax system and declaration period. buildDynRowList
 * reads the loss config that is valid on the period end, and gets the current year's expiry year
 * from calculate. It then takes one of two paths. When the config's yearfrom falls in the period's
 * year, initFirstPeriod builds the rows from the loss stand book, using
 * queryDataFromQysdsStandBook, addInPeriod and packageData. Otherwise initNoFirstPeriod copies the
 * previous period's declared rows and slots in a row for the current year. Rows are plain maps,
 * and a missing expiry is carried as -1, "-1" or a single space depending on the stage.
 */
package kd.taxc.itp.business.papers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tccit.RecoupDeficitStandBookServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.itp.business.baseinfo.ItpTaxLossConfigBussiness;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 亏损录入草稿
 */

public class ItpTaxLossDraftBussiness {

    private static final Log logger = LogFactory.getLog(ItpTaxLossDraftBussiness.class);

    /**
     * 构建亏损录入草稿dynrowlist动态表格数据
     *
     * @param orgId      组织id
     * @param taxSystemId  税务系统id
     * @param startDate  当前所属期起
     * @param endDate    当前所属期止
     * @param templateId 模版id
     * @return Map<String, List < Map < String, Object>>>
     */
    public static Map<String, List<Map<String, Object>>> buildDynRowList(Long orgId, Long taxSystemId, Date startDate, Date endDate, Long templateId) {
        // Every early exit returns this map empty, so a caller then gets no grid key at all rather
        // than an empty row list.
        Map<String, List<Map<String, Object>>> result = new HashMap<>(8);
        //查询亏损配置信息
        DynamicObject obj = ItpTaxLossConfigBussiness.queryTaxLossConfigByValid(orgId, taxSystemId, endDate);
        if (ObjectUtils.isEmpty(obj)) {
            return result;
        }
        Date yearfrom = obj.getDate("yearfrom");
        if (ObjectUtils.isEmpty(yearfrom)) {
            return result;
        }
        // The current row's happen year comes from startDate, while calculate bases the expiry
        // year on endDate's year; these agree only when the period lies within one calendar year.
        int cropyear = DateUtils.getYearOfDate(startDate);
        //计算影响年度
        Integer lapseyear = calculate(orgId, taxSystemId, endDate);
        // calculate repeats the config lookup; null means missing inputs or config and yields no
        // rows, whereas -1 means no expiry limit and still builds rows.
        if (lapseyear == null) {
            return result;
        }
        List<Map<String, Object>> resultList;
        // Only years are compared: a yearfrom of 2023-06-01 and a period starting 2023-01-01 count
        // as the first period, so history comes from the stand book instead of a prior
        // declaration.
        if (DateUtils.getYearOfDate(yearfrom) == DateUtils.getYearOfDate(startDate)) {
            //首期初始化
            resultList = initFirstPeriod(orgId, yearfrom, endDate, cropyear, lapseyear);
        } else {
            //非首期初始化
            resultList = initNoFirstPeriod(orgId, templateId, taxSystemId, startDate, endDate, cropyear, lapseyear);
        }
        result.put("tax_loss_jzgl_xm#1", resultList);
        return result;
    }

    /**
     * 查询亏损标准台账历史数据
     *
     * @param orgId      组织id
     * @param yearfrom   亏损开始年度
     * @param hanppenyear   当前年度
     * @param loseyear   当前年度的影响年度
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> queryDataFromQysdsStandBook(Long orgId, Date yearfrom, Integer hanppenyear, Integer loseyear) {
        // Returned empty when the stand-book call fails or returns no data.
        List<Map<String, Object>> bookList = new ArrayList<>(12);
        //查询亏损所得台账数据
        TaxResult<List<DynamicObject>> last20YearsStandBook = RecoupDeficitStandBookServiceHelper.getLast20YearsStandBook(orgId, yearfrom);
        //查询台账数据成功并且数据不为空时
        if ((last20YearsStandBook.isSuccess()) && (ObjectUtils.isNotEmpty(last20YearsStandBook.getData()))) {
            List<DynamicObject> dynamicObjectList = last20YearsStandBook.getData();
            if (ObjectUtils.isEmpty(dynamicObjectList)) {
                return bookList;
            }
            //按发生年度缓存台账数据
            Map<String, List<Map<String, Object>>> eachYearInfoMap = new HashMap<>(8);
            //按弥补日期年度汇总弥补金额
            Map<String, BigDecimal> eachYearMbSumMap = new HashMap<>(8);
            // Each stand-book record becomes one map under its happen year; several records can
            // share a year, so each year keeps a list.
            for (DynamicObject dynamicObject : dynamicObjectList) {
                //发生日期
                Date happenyear = dynamicObject.getDate("happenyear");
                //亏损到期年度
                Date ksdqnd = dynamicObject.getDate("ksdqnd");
                //发生额
                BigDecimal lossmoney = dynamicObject.getBigDecimal("lossmoney");
                //发生年度
                Integer cropyear = DateUtils.getYearOfDate(happenyear);
                Integer lapseyear = DateUtils.getYearOfDate(ksdqnd);
                eachYearInfoMap.computeIfAbsent(String.valueOf(cropyear), k -> new ArrayList<>(2));
                // Dates are stored as formatted strings, and a missing expiry is stored as the
                // string "-1", which the later parsing treats as no expiry.
                Map<String, Object> standBookMap = new HashMap<>(8);
                //发生日期
                standBookMap.put("happenyear", DateUtils.format(happenyear));
                //亏损到期年度
                standBookMap.put("ksdqnd", ObjectUtils.isNotEmpty(ksdqnd) ? DateUtils.format(ksdqnd) : "-1");
                //发生额
                standBookMap.put("lossmoney", lossmoney);
                DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                if (ObjectUtils.isNotEmpty(objectCollection)) {
                    // ljymbks totals every make-up amount of the record, including entries without
                    // a make-up date, while only dated entries feed the per-year sums; when the
                    // record has no entries, ljymbks is never set and later defaults to 0.00.
                    BigDecimal ljymbks = BigDecimal.ZERO;
                    for (DynamicObject obj : objectCollection) {
                        Date mbnd = obj.getDate("mbnd");
                        BigDecimal mbzcksje = obj.getBigDecimal("mbzcksje");
                        //累计已弥补亏损
                        ljymbks = ljymbks.add(mbzcksje);
                        if (ObjectUtils.isEmpty(mbnd)) {
                            continue;
                        }
                        // Make-up amounts are summed by the year they were made up in, across all
                        // records; 200 from a 2020 loss and 300 from a 2021 loss, both made up in
                        // 2022, give 500 under key 2022.
                        eachYearMbSumMap.computeIfAbsent(String.valueOf(DateUtils.getYearOfDate(mbnd)), k -> BigDecimal.ZERO);
                        eachYearMbSumMap.put(String.valueOf(DateUtils.getYearOfDate(mbnd))
                                , eachYearMbSumMap.get(String.valueOf(DateUtils.getYearOfDate(mbnd))).add(mbzcksje));
                    }
                    standBookMap.put("ljymbks", ljymbks);
                }
                eachYearInfoMap.get(String.valueOf(cropyear)).add(standBookMap);
            }

            Set<Map.Entry<String, List<Map<String, Object>>>> entries = eachYearInfoMap.entrySet();
            Iterator<Map.Entry<String, List<Map<String, Object>>>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<Map<String, Object>>> next = iterator.next();
                String entryKey = next.getKey();
                List<Map<String, Object>> entryValue = next.getValue();
                // A make-up year that is also a happen year attaches its sum as bnmbks to that
                // year's last record only; removing the key leaves just the make-up years that
                // have no record of their own.
                if (eachYearMbSumMap.containsKey(entryKey) && ObjectUtils.isNotEmpty(entryValue)) {
                    BigDecimal remove = eachYearMbSumMap.remove(entryKey);
                    // Both branches pick the last element; with one element that is index 0.
                    if (entryValue.size() == 1) {
                        entryValue.get(0).put("bnmbks", remove);
                    } else {
                        entryValue.get(entryValue.size() - 1).put("bnmbks", remove);
                    }
                }
            }
            //弥补年度在台账发生年度中不存在时，单独补充一行
            if (ObjectUtils.isNotEmpty(eachYearMbSumMap)) {
                Set<Map.Entry<String, BigDecimal>> entrySet = eachYearMbSumMap.entrySet();
                Iterator<Map.Entry<String, BigDecimal>> entryIterator = entrySet.iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry<String, BigDecimal> next = entryIterator.next();
                    String nextKey = next.getKey();
                    BigDecimal nextValue = next.getValue();
                    Map<String, Object> map = new HashMap<>(8);
                    map.put("happenyear", nextKey + "-01-01");
                    // Each leftover make-up year gets a synthetic row whose expiry keeps the
                    // current year's span: with hanppenyear 2024, loseyear 2029 and make-up year
                    // 2022, ksdqnd becomes 2027-01-01; with no limit it is "-1".
                    if (loseyear == null || -1 == loseyear) {
                        map.put("ksdqnd", "-1");
                    } else {
                        Integer loss = loseyear - hanppenyear + Integer.parseInt(nextKey);
                        map.put("ksdqnd", loss + "-01-01");
                    }
                    map.put("bnmbks", nextValue);
                    List<Map<String, Object>> objects = new ArrayList<>();
                    objects.add(map);
                    // These keys have no happen-year list yet, so put adds a new single-row group.
                    eachYearInfoMap.put(nextKey, objects);
                }
            }

            // Rows are flattened in HashMap iteration order, so bookList is not sorted by year;
            // initFirstPeriod does the sorting.
            Iterator<Map.Entry<String, List<Map<String, Object>>>> iteor = eachYearInfoMap.entrySet().iterator();
            while (iteor.hasNext()) {
                Map.Entry<String, List<Map<String, Object>>> next = iteor.next();
                List<Map<String, Object>> value = next.getValue();
                if (ObjectUtils.isNotEmpty(value)) {
                    bookList.addAll(value);
                }
            }
        }
        return bookList;
    }

    /**
     * 首期初始化
     *
     * @param orgId      组织id
     * @param yearfrom   开始年度
     * @param endDate    结束时间
     * @param cropyear   发生年度
     * @param lapseyear  影响年度
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> initFirstPeriod(Long orgId, Date yearfrom, Date endDate, Integer cropyear, Integer lapseyear) {
        logger.info("ItpTaxLossDraftBussiness initFirstPeriod : {}", endDate);
        // The current year and its expiry are passed as hanppenyear and loseyear, so synthetic
        // make-up rows inherit the current year's expiry span.
        List<Map<String, Object>> resultList = new ArrayList<>(12);
        //查询亏损标准台账历史数据
        List<Map<String, Object>> bookList = queryDataFromQysdsStandBook(orgId, yearfrom, cropyear, lapseyear);
        logger.info("ItpTaxLossDraftBussiness initFirstPeriod queryDataFromQysdsStandBook : {}", JsonUtil.toJson(bookList));
        //根据当前所属期当前年度添加初始数据
        addInPeriod(bookList, cropyear, lapseyear);
        //按发生年度分组数据
        Map<Integer, List<Map<String, Object>>> bookListMap = new HashMap<>(12);
        //按影响年度汇总发生年度
        Map<Integer, Set<Integer>> integerListMap = new HashMap<>(12);
        // Each row is indexed twice: by happen year to reach its rows, and by expiry year to
        // collect the happen years expiring then; a row missing either date uses -1.
        for (Map<String, Object> bookMap : bookList) {
            Integer cy = ObjectUtils.isNotEmpty(bookMap.get("happenyear")) ? DateUtils.getYearOfDate(DateUtils.stringToDate2(bookMap.get("happenyear").toString())) : -1;
            Integer ly =  ObjectUtils.isNotEmpty(bookMap.get("ksdqnd")) && !"-1".equalsIgnoreCase(bookMap.get("ksdqnd").toString()) ? DateUtils.getYearOfDate(DateUtils.stringToDate2(bookMap.get("ksdqnd").toString())) : -1;
            bookListMap.computeIfAbsent(cy, k -> new ArrayList<>(2));
            bookListMap.get(cy).add(bookMap);
            integerListMap.computeIfAbsent(ly, k -> new HashSet<>(2));
            integerListMap.get(ly).add(cy);
        }

        List<Integer> cropyearList = new ArrayList<>(bookListMap.keySet());
        List<Integer> lapseyearList = new ArrayList<>(integerListMap.keySet());
        // Sorting orders the output by expiry year ascending, then by happen year ascending within
        // each expiry year.
        Collections.sort(cropyearList);
        Collections.sort(lapseyearList);
        //不存在影响年度为-1时
        if (!lapseyearList.contains(-1)) {
            for (Integer lapyear : lapseyearList) {
                Set<Integer> cropyears = integerListMap.get(lapyear);
                if (ObjectUtils.isNotEmpty(cropyears)) {
                    List<Integer> cropyearsList = new ArrayList<>(cropyears);
                    Collections.sort(cropyearsList);
                    for (Integer cy : cropyearsList) {
                        List<Map<String, Object>> mapList = bookListMap.get(cy);
                        // packageData keeps only the rows of this happen year that expire in
                        // lapyear, so a happen year listed under two expiry years emits each row
                        // once, under its own expiry.
                        packageData(mapList, lapyear, resultList);
                    }
                }
            }
        } else {
            //-1排序后在首位，先跳过，最后再追加
            for (int i = 1; i < lapseyearList.size(); i++) {
                // Real years are positive, so -1 sorts to index 0 and is skipped here; expiry keys
                // [-1, 2026, 2028] emit 2026, then 2028, and the no-expiry group last.
                Integer lapyear = lapseyearList.get(i);
                Set<Integer> cropyears = integerListMap.get(lapyear);
                if (ObjectUtils.isNotEmpty(cropyears)) {
                    List<Integer> cropyearsList = new ArrayList<>(cropyears);
                    Collections.sort(cropyearsList);
                    for (Integer cy : cropyearsList) {
                        List<Map<String, Object>> mapList = bookListMap.get(cy);
                        packageData(mapList, lapyear, resultList);
                    }
                }
            }

            Set<Integer> cropyears = integerListMap.get(-1);
            if (ObjectUtils.isNotEmpty(cropyears)) {
                List<Integer> cropyearsList = new ArrayList<>(cropyears);
                Collections.sort(cropyearsList);
                for (Integer cy : cropyearsList) {
                    List<Map<String, Object>> mapList = bookListMap.get(cy);
                    packageData(mapList, -1, resultList);
                }
            }
        }
        logger.info("ItpTaxLossDraftBussiness initFirstPeriod resultList : {}", JsonUtil.toJson(resultList));
        return resultList;
    }



    /**
     * 非首期初始化
     *
     * @param orgId      组织id
     * @param templateId 模板id
     * @param taxSystemId 税务系统id
     * @param startDate  当前所属期起
     * @param endDate    当前所属期止
     * @param cropyear   发生年度
     * @param lapseyear  影响年度
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> initNoFirstPeriod(Long orgId, Long templateId, Long taxSystemId, Date startDate, Date endDate,
                                                              Integer cropyear, Integer lapseyear) {
        logger.info("ItpTaxLossDraftBussiness initNoFirstPeriod startDate : {}", startDate);
        // The previous period is found by shifting both bounds back by the month span from
        // getMonthDiff, with the end moved to the last day of its month.
        List<Map<String, Object>> resultList = new ArrayList<>(12);
        //所属期跨度月数
        int monthDiff = DateUtils.getMonthDiff(startDate, endDate);
        //查询上期申报数据
        HashMap<String, List<Map<String, Object>>> historyDeclare = ItpMultiDataQueryBussiness.queryHistoryDeclare(
                orgId, templateId, taxSystemId, DateUtils.addMonth(startDate, -monthDiff), DateUtils.getLastDateOfMonth2(DateUtils.addMonth(endDate, -monthDiff)));
        //是否已添加本期数据行
        boolean isContainsBq = false;
        //上期结转扣除剩余余额
        String jzkdkskye = "0.00";
        //上期中本年度的数据行
        Map<String, Object> currentperiodMap = new HashMap<>(4);
        if (ObjectUtils.isNotEmpty(historyDeclare)) {
            Set<Map.Entry<String, List<Map<String, Object>>>> entries = historyDeclare.entrySet();
            for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {
                String entryKey = entry.getKey();
                // Only an entry whose key is a prefix of tax_loss_jzgl_xm#1 is used, and the break
                // at the end of the loop body means only the first such entry is read.
                if (!"tax_loss_jzgl_xm#1".startsWith(entryKey)) {
                    continue;
                }
                List<Map<String, Object>> taxlossList = entry.getValue();
                int taxlossSize = taxlossList.size();
                int index = 0;
                //取最新的19期
                if (taxlossSize > 19) {
                    // The window keeps the newest 19 rows; with 25 rows, index starts at 6.
                    index = taxlossSize - 19;
                }
                for (int i = index; i < taxlossSize; i++) {
                    Map<String, Object> objectMap = taxlossList.get(i);
                    String loss_cropyear = ObjectUtils.isNotEmpty(objectMap.get("tax_loss_jzgl_xm#tax_loss_cropyear")) ? objectMap.get("tax_loss_jzgl_xm#tax_loss_cropyear").toString() : "0";
                    //存在本年度数据行时多取一行
                    if (cropyear == Integer.parseInt(loss_cropyear) && index > 0) {
                        // The current year's own row is dropped later, so the window widens by one
                        // to still give 19 earlier rows; lowering index here leaves this running
                        // loop unchanged and only affects the next one.
                        index--;
                    }
                    if (cropyear == Integer.parseInt(loss_cropyear)) {
                        // The previous declaration's row for the current year supplies bqbdtz and
                        // skqctz to the new current-year row.
                        currentperiodMap.putAll(objectMap);
                    }
                    // The row for the year before the current one gives its closing carry-forward
                    // balance as the new row's opening kmbskqc; for current year 2024 it is read
                    // from the 2023 row.
                    if (cropyear == Integer.parseInt(loss_cropyear) + 1) {
                        jzkdkskye = ObjectUtils.isNotEmpty(objectMap.get("tax_loss_jzgl_xm#tax_loss_qmye_jzkdkskye")) ? objectMap.get("tax_loss_jzgl_xm#tax_loss_qmye_jzkdkskye").toString() : "0.00";
                    }
                }
                for (int i = index; i < taxlossSize; i++) {
                    Map<String, Object> objectMap = taxlossList.get(i);
                    if (!ObjectUtils.isEmpty(objectMap.get("tax_loss_jzgl_xm#tax_loss_cropyear"))) {
                        String loss_cropyear = ObjectUtils.isNotEmpty(objectMap.get("tax_loss_jzgl_xm#tax_loss_cropyear")) ? objectMap.get("tax_loss_jzgl_xm#tax_loss_cropyear").toString() : "0";
                        // Expiry defaults to 0 when the key is absent, which never triggers an
                        // insertion below; a blank or single-space value means no expiry and
                        // becomes -1.
                        String loss_lapseyear = "0";
                        if (objectMap.containsKey("tax_loss_jzgl_xm#tax_loss_lapseyear")) {
                            if (!" ".equalsIgnoreCase(objectMap.get("tax_loss_jzgl_xm#tax_loss_lapseyear").toString()) && !"".equalsIgnoreCase(objectMap.get("tax_loss_jzgl_xm#tax_loss_lapseyear").toString())) {
                                loss_lapseyear = objectMap.get("tax_loss_jzgl_xm#tax_loss_lapseyear").toString();
                            } else {
                                loss_lapseyear = "-1";
                            }
                        }
                        // Previous rows for the current year are skipped; the other rows are
                        // copied in order, and the new current-year row is inserted once, before
                        // the first row it should precede.
                        if (cropyear != Integer.parseInt(loss_cropyear)) {
                            //本期影响年度小于上期影响年度或上期影响年度为-1时，在此之前插入本期数据行
                            if (lapseyear != -1 && (lapseyear < Integer.parseInt(loss_lapseyear) || -1 == Integer.parseInt(loss_lapseyear))) {
                                // The prior rows are taken as ordered by expiry year with
                                // no-expiry rows last, so the new row goes before the first row
                                // with a later expiry or none; a current expiry of 2029 goes
                                // before a row expiring in 2030.
                                if (!isContainsBq) {
                                    Map<String, Object> map = new HashMap<>(12);
                                    map.put("tax_loss_jzgl_xm#tax_loss_cropyear", cropyear);
                                    map.put("tax_loss_jzgl_xm#tax_loss_lapseyear", lapseyear);
                                    map.put("tax_loss_jzgl_xm#tax_loss_qcye_kmbskqc", jzkdkskye);
                                    map.put("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz", currentperiodMap.containsKey("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz") ? currentperiodMap.get("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz") : "0.00");
                                    map.put("tax_loss_jzgl_xm#tax_loss_qcye_skqctz", currentperiodMap.containsKey("tax_loss_jzgl_xm#tax_loss_qcye_skqctz") ? currentperiodMap.get("tax_loss_jzgl_xm#tax_loss_qcye_skqctz") : "0.00");
                                    resultList.add(map);
                                    isContainsBq = true;
                                }
                            }
                            //本期影响年度等于上期影响年度且本期发生年度较小时
                            if (lapseyear == Integer.parseInt(loss_lapseyear) && cropyear < Integer.parseInt(loss_cropyear)) {
                                // With equal expiry, the new row goes before the first later
                                // happen year; this is the only path for a no-expiry current row,
                                // which then lands among the no-expiry rows by year.
                                if (!isContainsBq) {
                                    Map<String, Object> map = new HashMap<>(12);
                                    // A -1 expiry is written as a single space, as the grid shows
                                    // blank expiry; the branch above only runs when lapseyear is
                                    // not -1, so it stores the Integer.
                                    String slapseyear = lapseyear == -1 ? " " : lapseyear.toString();
                                    map.put("tax_loss_jzgl_xm#tax_loss_cropyear", cropyear);
                                    map.put("tax_loss_jzgl_xm#tax_loss_lapseyear", slapseyear);
                                    map.put("tax_loss_jzgl_xm#tax_loss_qcye_kmbskqc", jzkdkskye);
                                    map.put("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz", currentperiodMap.containsKey("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz") ? currentperiodMap.get("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz") : "0.00");
                                    map.put("tax_loss_jzgl_xm#tax_loss_qcye_skqctz", currentperiodMap.containsKey("tax_loss_jzgl_xm#tax_loss_qcye_skqctz") ? currentperiodMap.get("tax_loss_jzgl_xm#tax_loss_qcye_skqctz") : "0.00");
                                    resultList.add(map);
                                    isContainsBq = true;
                                }
                            }
                            // The previous row's map object itself is added to the result, not a
                            // copy.
                            resultList.add(objectMap);
                        }
                    }

                }
                break;
            }
            // If no prior row had to follow the current year, the current-year row is appended
            // last, without a kmbskqc value at this step.
            if (!isContainsBq) {
                Map<String, Object> map = new HashMap<>(12);
                String slapseyear = lapseyear == -1 ? " " : lapseyear.toString();
                map.put("tax_loss_jzgl_xm#tax_loss_cropyear", cropyear);
                map.put("tax_loss_jzgl_xm#tax_loss_lapseyear", slapseyear);
                map.put("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz", currentperiodMap.containsKey("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz") ? currentperiodMap.get("tax_loss_jzgl_xm#tax_loss_qcye_bqbdtz") : "0.00");
                map.put("tax_loss_jzgl_xm#tax_loss_qcye_skqctz", currentperiodMap.containsKey("tax_loss_jzgl_xm#tax_loss_qcye_skqctz") ? currentperiodMap.get("tax_loss_jzgl_xm#tax_loss_qcye_skqctz") : "0.00");
                resultList.add(map);
            }
            int size = resultList.size();
            // Whatever row ends the list takes as its opening balance the closing carry-forward
            // balance of the row before it; a single-row list is left as is.
            if (size > 1) {
                resultList.get(size - 1).put("tax_loss_jzgl_xm#tax_loss_qcye_kmbskqc",
                        resultList.get(size - 2).get("tax_loss_jzgl_xm#tax_loss_qmye_jzkdkskye"));
            }
        } else {
            // Without any previous declaration, one row holding only the current happen year and
            // expiry is returned.
            Map<String, Object> map = new HashMap<>(12);
            String slapseyear = lapseyear == -1 ? " " : lapseyear.toString();
            map.put("tax_loss_jzgl_xm#tax_loss_cropyear", cropyear);
            map.put("tax_loss_jzgl_xm#tax_loss_lapseyear", slapseyear);
            resultList.add(map);
        }
        logger.info("ItpTaxLossDraftBussiness initNoFirstPeriod  resultList: {}", JsonUtil.toJson(resultList));
        return resultList;
    }

    /**
     * 计算影响年度
     *
     * @param orgId 组织id
     * @param taxSystemId 税务系统id
     * @param endDate   结束时间
     * @return Integer
     */
    public static Integer calculate(Long orgId, Long taxSystemId, Date endDate) {
        // Returning null here makes buildDynRowList return its empty map.
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxSystemId) || ObjectUtils.isEmpty(endDate)) {
            return null;
        }
        DynamicObject dynamicObject = ItpTaxLossConfigBussiness.queryTaxLossConfigByValid(orgId, taxSystemId, endDate);
        if (ObjectUtils.isNotEmpty(dynamicObject)) {
            Object kssxnx = dynamicObject.get("kssxnx");
            logger.info("ItpTaxLossDraftBussiness calculate kssxnx : {}", kssxnx);
            if (ObjectUtils.isEmpty(kssxnx)) {
                // An empty kssxnx means no expiry limit, reported as -1.
                return -1;
            }
            // The end date's year plus kssxnx: an end date in 2024 with kssxnx 5 gives 2029.
            return DateUtils.getYearOfDate(endDate) + (Integer) kssxnx;
        }
        return null;
    }

    /**
     * 删除台账中与当前年度相同的数据，并添加当前年度数据
     * @param bookList 亏损台账历史数据
     * @param cropyear 当前年度
     * @param lapseyear 当前年度的影响年度
     */
    private static void addInPeriod(List<Map<String, Object>> bookList, int cropyear, Integer lapseyear) {
        logger.info("ItpTaxLossDraftBussiness addInPeriod");
        // Stand-book rows with the current happen year, including synthetic make-up rows, are
        // removed, so the current year appears only once.
        Iterator<Map<String, Object>> iterator = bookList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> bookMap = iterator.next();
            Integer happenyear =  ObjectUtils.isNotEmpty(bookMap.get("happenyear")) ? DateUtils.getYearOfDate(DateUtils.stringToDate2(bookMap.get("happenyear").toString())) : -1;
            if (cropyear == happenyear) {
                iterator.remove();
            }
        }
        // The replacement row carries only dates, so packageData fills its amounts with 0.00;
        // without an expiry limit ksdqnd is left out and the row groups under -1.
        Map<String, Object> map = new HashMap<>(2);
        map.put("happenyear", cropyear + "-01-01");
        if (-1 != lapseyear) {
            map.put("ksdqnd", lapseyear + "-01-01");
        }
        bookList.add(map);
        logger.info("ItpTaxLossDraftBussiness addInPeriod bookList : {}", JsonUtil.toJson(bookList));
    }

    /**
     * 根据影响年度分组并转换台账数据
     *
     * @param mapList    台账历史数据
     * @param lapyear    影响年度
     * @param resultList 最终值
     */
    public static void packageData(List<Map<String, Object>> mapList, Integer lapyear, List<Map<String, Object>> resultList) {
        if (ObjectUtils.isNotEmpty(mapList)) {
            for (Map<String, Object> bookMap : mapList) {
                Map<String, Object> resultMap = new HashMap<>(8);
                Integer cropyear =  ObjectUtils.isNotEmpty(bookMap.get("happenyear")) ? DateUtils.getYearOfDate(DateUtils.stringToDate2(bookMap.get("happenyear").toString())) : -1;
                Integer lapseyear =  ObjectUtils.isNotEmpty(bookMap.get("ksdqnd")) && !"-1".equalsIgnoreCase(bookMap.get("ksdqnd").toString()) ? DateUtils.getYearOfDate(DateUtils.stringToDate2(bookMap.get("ksdqnd").toString())) : -1;
                // Rows expiring in another year are skipped here; the caller emits them when it
                // reaches their own expiry year.
                if (lapseyear.intValue() != lapyear.intValue()) {
                    continue;
                }
                // Missing amounts default to 0.00, so the BigDecimal parsing below gets a number
                // string.
                String lossmoney = ObjectUtils.isNotEmpty(bookMap.get("lossmoney")) ? bookMap.get("lossmoney").toString() : "0.00";
                String ljymbks = ObjectUtils.isNotEmpty(bookMap.get("ljymbks")) ? bookMap.get("ljymbks").toString() : "0.00";
                String bnmbks = ObjectUtils.isNotEmpty(bookMap.get("bnmbks")) ? bookMap.get("bnmbks").toString() : "0.00";
                // A -1 year is shown as a single space in the grid.
                resultMap.put("tax_loss_jzgl_xm#tax_loss_cropyear", cropyear != -1 ? cropyear : " ");
                resultMap.put("tax_loss_jzgl_xm#tax_loss_lapseyear", lapseyear != -1 ? lapseyear : " ");
                // Signs are normalised: the amount made up this year is always negative, and the
                // incurred loss and the accumulated made-up amount are always non-negative; bnmbks
                // 300 gives -300 and lossmoney -1000 gives 1000.
                resultMap.put("tax_loss_jzgl_xm#tax_loss_bqbd_dnmbks", new BigDecimal(bnmbks).abs().negate().toString());
                resultMap.put("tax_loss_jzgl_xm#tax_loss_bqbd_dncsks", new BigDecimal(lossmoney).abs().toString());
                resultMap.put("tax_loss_jzgl_xm#tax_loss_qmye_gnljymbksje", new BigDecimal(ljymbks).abs().toString());
                resultList.add(resultMap);
            }
        }
    }
}
