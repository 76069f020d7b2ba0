/*
 * Builds the rows of the effective tax rate report from tax declaration data. query reads the
 * report filter: taxation system, organisations, period end and account set type. It loads the
 * matching current-year declarations and turns each one's detail cells into a per-organisation map
 * of cell code to amount. It then adds the draft rate records of those declarations, the previous
 * year's declarations and, depending on the comparison mode system parameter, the previous year's
 * comparison declarations. handleRowData combines these maps into one row per current declaration,
 * and the rows are returned as an Algo DataSet described by ROW_META.
 */
package kd.taxc.itp.report.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.fetchitem.FetchItemsBussiness;
import kd.taxc.itp.business.systemParameter.ItpSystemParameterBussiness;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 有效税率报表的数据源插件
 */
public class EffectiveTaxRateRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(EffectiveTaxRateRptQueryPlugin.class);
    /**
     * Report column names, in the same order in which handleRowData fills each row array; a new
     * column needs an entry here, in TYPES and in that array.
     */
    private static final String[] FIELDS = {"sbbid", "orgname", "orgnumer", "zt_type", "sqlr", "dqsdsfy_bnfy",
            "dqsdsfy_snsjtz", "dqsdsfy_snhjtz", "dqsdsfy_zmyjt", "dqsdsfy_zmtz", "dqsdsfy_bqtz", "dqsdsfy",
            "jsndqsdsfy",
            "dysdsfy_bnfy", "dysdsfy_snsjtz", "dysdsfy_snhjtz", "dysdsfy_zmyjt", "dysdsfy_zmtz", "dysdsfy_bqtz",
            "dysdsfy", "jsndysdsfy", "yxsfl", "jsnyxsfl", "remarks"};
    /**
     * Column types that RowMetaFactory pairs with FIELDS, position by position, to build ROW_META.
     */
    private static final DataType[] TYPES = {DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType, DataType.StringType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType};
    /**
     * Property names of the filter items that query reads; "skssqz" and "accountsettype" are
     * matched as literals in the switch.
     */
    private static final String TAXATION_SYS = "taxationsys";
    private static final String ORGS = "orgs";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    /**
     * Account set type values: jtzt picks the JT templates and the JT pretax profit cell, and any
     * other value falls back to the BD templates.
     */
    private static final String BD_ZT = "bdzt";
    private static final String JT_ZT = "jtzt";

    /**
     * Built once and shared by every query call, because the row layout never changes.
     */
    private static final RowMeta ROW_META = RowMetaFactory.createRowMeta(FIELDS, TYPES);

    /**
     * Runs in numbered steps, and every later step works with organisation-keyed maps produced by
     * queryDetailMap. When a filter value is missing, its local stays null or empty, the
     * declaration queries return empty collections, and the report comes back with no rows instead
     * of failing.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) {
        // 1.解析筛选过滤条件
        Collection<Long> orgIds = new ArrayList<>(8);
        // Null until a matching filter item sets it; queryDeclareMain treats a null in any of
        // these as "no data".
        Long taxationsysId = null;
        Date skssqz = null;
        String accountsettype = null;
        Collection<Object[]> result = new ArrayList<>(12);
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> list = filterInfo.getFilterItems();

        // Null items and items without a value are skipped, so a cleared filter field leaves its
        // default in place.
        for (FilterItemInfo filterItemInfo : list) {
            if (null != filterItemInfo) {
                if (null == filterItemInfo.getValue()) {
                    continue;
                }
                String name = filterItemInfo.getPropName();
                switch (name) {
                    case TAXATION_SYS:
                        // The taxation system is only taken from a DynamicObject value; any other
                        // value type leaves the id null.
                        if (filterItemInfo.getValue() instanceof DynamicObject) {
                            taxationsysId = ((DynamicObject) filterItemInfo.getValue()).getLong("id");
                        }
                        break;
                    case ORGS:
                        Object value = filterItemInfo.getValue();
                        // Several selected organisations are grouped by id and only the key set is
                        // kept, so a repeated organisation is collapsed: ids A, B, A become {A,
                        // B}.
                        if (value instanceof DynamicObjectCollection) {
                            Map<Long, List<DynamicObject>> groups = ((DynamicObjectCollection) value).stream()
                                    .collect(Collectors.groupingBy(s -> s.getLong("id")));
                            orgIds = groups.keySet();
                        } else if (value instanceof DynamicObject) {
                            orgIds = Collections.singletonList(((DynamicObject) filterItemInfo.getValue()).getLong("id"));
                        } else if (value instanceof List) {
                            List<?> orgs = (List<?>) value;
                            if (CollectionUtils.isNotEmpty(orgs)) {
                                orgIds = orgs.stream().filter(Objects::nonNull)
                                        .map(m -> Long.parseLong(m.toString())).collect(Collectors.toSet());
                            }
                        }
                        break;
                    case "skssqz":
                        // The picked period date is passed through DateUtils.getLastDateOfMonth2
                        // before it is used as the declaration's skssqz.
                        skssqz = DateUtils.getLastDateOfMonth2((Date) filterItemInfo.getValue());
                        break;
                    case "accountsettype":
                        accountsettype = (String) filterItemInfo.getValue();
                        break;
                    default:
                }
            }
        }

        // 2.查询当前日期的申报主表和当前的申报详情表
        DynamicObjectCollection declareMainList = queryDeclareMain(orgIds, taxationsysId, skssqz, accountsettype, true);
        // Current-year cell amounts per organisation, read by handleRowData for pretax profit and
        // the current-year expense cells.
        Map<Long, Map<String, BigDecimal>> sdsMap = queryDetailMap(declareMainList);
        // Ids of the current declarations, used to find their draft rate records.
        Set<Long> sbbIds = declareMainList.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());

        // 3.查询当前有效所得税率底稿表数据
        List<DynamicObject> etrInfoList = getEtrInfo(sbbIds);

        // 4.查询上年的的申报信息
        Date preYearSkssqz = DateUtils.stringToDate(DateUtils.getYearOfDate(DateUtils.addYear(skssqz, -1)) + "-12-31");
        // Previous year-end declarations on the same adjustment template; handleRowData reads only
        // the deferred tax rate cell from them. For a period end in year Y, the date built above
        // is (Y-1)-12-31.
        DynamicObjectCollection preDeclareMainList = queryDeclareMain(orgIds, taxationsysId, preYearSkssqz, accountsettype, true);
        Map<Long, Map<String, BigDecimal>> preDeclareMainMap = queryDetailMap(preDeclareMainList);

        // 5.获取境外GAAP资产参数配置的fetchId
        List<Long> gaapZcfetchItems = FetchItemsBussiness.getFetchItemsByBiztype("YWLB0004");
        // Stays empty when the comparison mode is neither tsbd nor fkbd, so handleRowData then
        // uses its 0.00 defaults for every prior-year adjustment.
        Map<Long, Map<String, BigDecimal>> preDbMap = new HashMap<>(4);

        // 6.按系统参数的比对方式查询上年的比对申报信息
        List<Long> orgList = new ArrayList<>(12);
        if (CollectionUtils.isNotEmpty(orgIds)) {
            orgList.addAll(orgIds);
        }

        // The comparison mode is read for the first selected organisation only, or for id 0 when
        // none is selected, and then applies to every organisation in the report.
        String itpJtsdshjsbd = ItpSystemParameterBussiness.getItpJtsdshjsbd(ObjectUtils.isNotEmpty(orgList) ? orgList.get(0) : Long.valueOf(0L));
        if ("tsbd".equalsIgnoreCase(itpJtsdshjsbd)) {
            // 6.1 查询上年 sdhjbd 比对类型的申报数据
            preDbMap = queryDetailMap(this.queryDeclareMain(orgIds, taxationsysId, preYearSkssqz, accountsettype, Collections.singletonList("sdhjbd")));
            // The GAAP sums are stored under keys prefixed with sdhjbd_, and are merged only into
            // organisations that already have comparison data.
            for (Long orgid : orgIds) {
                Map<String, BigDecimal> gaapZcSumMap = getGappZcValueSum(preDbMap, orgid, gaapZcfetchItems, "sdhjbd");
                if (preDbMap.containsKey(orgid)) {
                    preDbMap.get(orgid).putAll(gaapZcSumMap);
                }
            }
        } else if ("fkbd".equalsIgnoreCase(itpJtsdshjsbd)) {
            // 6.2 分别查询上年 sdbd 与 hjbd 比对类型的申报数据
            DynamicObjectCollection sdbdDeclareMainList = queryDeclareMain(orgIds, taxationsysId, preYearSkssqz, accountsettype, Collections.singletonList("sdbd"));
            DynamicObjectCollection hjbdDeclareMainList = queryDeclareMain(orgIds, taxationsysId, preYearSkssqz, accountsettype, Collections.singletonList("hjbd"));
            Map<Long, Map<String, BigDecimal>> sdbdDetailMap = queryDetailMap(sdbdDeclareMainList);
            Map<Long, Map<String, BigDecimal>> hjbdDetailMap = queryDetailMap(hjbdDeclareMainList);
            for (Long orgid : orgIds) {
                // sdbd 比对数据
                BigDecimal jtysbbd_sjtz = getValueFromDataMap(sdbdDetailMap, orgid, "dqsds_sjynsdse#jtysbbd_sjtz");
                BigDecimal jtysbbd_hj_sjtz = getValueFromDataMap(sdbdDetailMap, orgid, "dqsds_zsxcy#jtysbbd_sjtz");
                Map<String, BigDecimal> sdgaapZcSumMap = getGappZcValueSum(sdbdDetailMap, orgid, gaapZcfetchItems, "sdbd");

                // hjbd 比对数据
                BigDecimal dqsdsfysnhjtz = getValueFromDataMap(hjbdDetailMap, orgid, "dqsds_sjynsdse#jtysbbd_hjtz");
                BigDecimal jtysbbd_hj_tz = getValueFromDataMap(hjbdDetailMap, orgid, "dqsds_zsxcy#jtysbbd_hjtz");
                Map<String, BigDecimal> hjgaapZcSumMap = getGappZcValueSum(hjbdDetailMap, orgid, gaapZcfetchItems, "hjbd");

                // Each selected organisation gets an entry even without comparison data, so the
                // four cell keys are always present, possibly with null values.
                if (!preDbMap.containsKey(orgid)) {
                    preDbMap.put(orgid, new HashMap<>(12));
                }
                preDbMap.get(orgid).put("dqsds_sjynsdse#jtysbbd_sjtz", jtysbbd_sjtz);
                preDbMap.get(orgid).put("dqsds_sjynsdse#jtysbbd_hjtz", dqsdsfysnhjtz);
                preDbMap.get(orgid).put("dqsds_zsxcy#jtysbbd_sjtz", jtysbbd_hj_sjtz);
                preDbMap.get(orgid).put("dqsds_zsxcy#jtysbbd_hjtz", jtysbbd_hj_tz);
                // The GAAP sums carry sdbd_ and hjbd_ prefixes, so the two putAll calls write
                // different keys and do not overwrite each other.
                preDbMap.get(orgid).putAll(sdgaapZcSumMap);
                preDbMap.get(orgid).putAll(hjgaapZcSumMap);
            }
        }

        // 7.拼接成数据源
        for (DynamicObject declareMain : declareMainList) {
            // One row per current declaration, kept in the org.number ascending order of the
            // query.
            Object[] rowData = handleRowData(accountsettype, sdsMap, etrInfoList, preDbMap, declareMain, preDeclareMainMap, itpJtsdshjsbd);
            result.add(rowData);
        }

        // The collected rows are wrapped with ROW_META, and an Algo instance named after this
        // class turns them into the returned DataSet.
        CollectionInput inputs = new CollectionInput(ROW_META, result);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    /**
     * Builds the row of one declaration by looking up each amount in the maps under the
     * declaration's organisation id. Prior-year adjustments default to 0.00, while missing
     * current-year cells stay null. Rates are formatted as percentage strings, and bdtype must be
     * the same mode string that query used to fill preDbMap.
     */
    private Object[] handleRowData(String accountSetType, Map<Long, Map<String, BigDecimal>> sdsMap,
                                   List<DynamicObject> etrInfoList, Map<Long, Map<String, BigDecimal>> preDbMap,
                                   DynamicObject declareMain, Map<Long, Map<String, BigDecimal>> preDeclareMainMap, String bdtype) {
        DynamicObject etrInfo = null;
        long sbbId = declareMain.getLong("id");
        long orgid = declareMain.getLong("orgid");
        // The draft rate record is found by a linear search for the first record whose draftid
        // equals the declaration id; without one, every rate column is null.
        Optional<DynamicObject> etrInfoOption = etrInfoList.stream()
                .filter(m -> m.getLong("draftid") == sbbId)
                .findFirst();
        if (etrInfoOption.isPresent()) {
            etrInfo = etrInfoOption.get();
        }
        // 组织名称
        String orgName = declareMain.getString("org.name");
        // 组织代码
        String orgNumber = declareMain.getString("org.number");
        // 税前利润
        BigDecimal sqlr = null;
        // Pretax profit is only filled for bdzt or jtzt, each reading its own cell, and is null
        // for any other account set type.
        if (BD_ZT.equalsIgnoreCase(accountSetType)) {
            sqlr = getValueFromDataMap(sdsMap, orgid, "dqsds_sqlr_bd#dqsds_hj");
        } else if (JT_ZT.equalsIgnoreCase(accountSetType)) {
            sqlr = getValueFromDataMap(sdsMap, orgid, "dqsds_sqlr_jt#dqsds_hj");
        }
        // 当期所得税费用-本年预计发生
        BigDecimal dqsdsfybnfy = getValueFromDataMap(sdsMap, orgid, "sjjs_dqsdsfy_bnyjfy#sjjs_je");
        // 当期所得税费用-上年实际调整
        BigDecimal dqsdsfysnsjtz = getValueFromDataMap(preDbMap, orgid, "dqsds_sjynsdse#jtysbbd_sjtz");
        // Missing prior-year adjustments show as 0.00, unlike current-year cells, which are left
        // null.
        if (dqsdsfysnsjtz == null) {
            dqsdsfysnsjtz = new BigDecimal("0.00");
        }
        // 当期所得税费用-上年汇算清缴调整
        BigDecimal dqsdsfysnhjtz = getValueFromDataMap(preDbMap, orgid, "dqsds_sjynsdse#jtysbbd_hjtz");
        if (dqsdsfysnhjtz == null) {
            dqsdsfysnhjtz = new BigDecimal("0.00");
        }
        BigDecimal dqsdsfyzmyjt = getValueFromDataMap(sdsMap, orgid, "sjjs_dqsdsfy_zmyjt#sjjs_je");
        BigDecimal dqsdsfyzmtz = getValueFromDataMap(sdsMap, orgid, "sjjs_dqsdsfy_zmtz#sjjs_je");
        BigDecimal dqsdsfybqtz = getValueFromDataMap(sdsMap, orgid, "sjjs_dqsdsfy_bqtz#sjjs_je");
        // 当期所得税费用比率
        String dqsdsfy = etrInfo != null && etrInfo.get("dqsdsfy") != null ? etrInfo.getBigDecimal("dqsdsfy").multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) + "%" : null;
        String jsndqsdsfy = etrInfo != null && etrInfo.get("jsndqsdsfy") != null ? etrInfo.getBigDecimal("jsndqsdsfy").multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) + "%" : null;

        // 递延所得税费用-本年预计发生
        BigDecimal dysdsfybnfy = getValueFromDataMap(sdsMap, orgid, "sjjs_dysdsfy_bnyjfy#sjjs_je");
        // 上年递延所得税税率
        BigDecimal dysdsSnqnjts_sl = getValueFromDataMap(preDeclareMainMap, orgid, "dysds_dysdsl#dysds_snqnjts");
        // ObjectUtils.isEmpty is true here only for null, so the 25.00 default is used just when
        // the previous year has no rate cell.
        if (ObjectUtils.isEmpty(dysdsSnqnjts_sl)) {
            dysdsSnqnjts_sl = new BigDecimal("25.00");
        }
        // Turns the percentage into a fraction with four decimals: 25.00 becomes 0.2500 and 16.5
        // becomes 0.1650.
        dysdsSnqnjts_sl = dysdsSnqnjts_sl.divide(new BigDecimal("100"), 4, BigDecimal.ROUND_HALF_UP);    //调增税率,默认25%

        // 递延所得税费用-上年实际调整 = (上年当期所得税费用（境内口径） + 上年当期所得税费用（境外口径）)*(调增税率)
        BigDecimal dqsdszsxcy = getValueFromDataMap(preDbMap, orgid, "dqsds_zsxcy#jtysbbd_sjtz");
        BigDecimal gaapzcjtysbbd_sjtz = null;
        BigDecimal gaapzcjtysbbd_hjtz = null;
        // Picks the GAAP sum keys that query wrote for the same mode; in any other mode both stay
        // null.
        if ("tsbd".equalsIgnoreCase(bdtype)) {
            gaapzcjtysbbd_sjtz = getValueFromDataMap(preDbMap, orgid, "sdhjbd_gaapzcjtysbbd_sjtz");
            gaapzcjtysbbd_hjtz = getValueFromDataMap(preDbMap, orgid, "sdhjbd_gaapzcjtysbbd_hjtz");
        } else if ("fkbd".equalsIgnoreCase(bdtype)) {
            gaapzcjtysbbd_sjtz = getValueFromDataMap(preDbMap, orgid, "sdbd_gaapzcjtysbbd_sjtz");
            gaapzcjtysbbd_hjtz = getValueFromDataMap(preDbMap, orgid, "hjbd_gaapzcjtysbbd_hjtz");
        }
        BigDecimal dysdsfysnsjtz = null;
        // With both values present they are added first: 1000.00 plus 200.00 gives 1200.00, and at
        // 0.2500 the result is 300.00. With only the GAAP sum present, that sum alone is
        // multiplied by the rate; with neither, the result is 0.00.
        if (Objects.nonNull(dqsdszsxcy)) {
            if (Objects.nonNull(gaapzcjtysbbd_sjtz)) {
                dqsdszsxcy = dqsdszsxcy.add(gaapzcjtysbbd_sjtz);
            }
            dysdsfysnsjtz = dqsdszsxcy.multiply(dysdsSnqnjts_sl).setScale(2, BigDecimal.ROUND_HALF_UP);
        } else if (Objects.nonNull(gaapzcjtysbbd_sjtz)) {
            dysdsfysnsjtz = gaapzcjtysbbd_sjtz.multiply(dysdsSnqnjts_sl).setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            dysdsfysnsjtz = new BigDecimal("0.00");
        }

        // 递延所得税费用-上年汇算清缴调整  = (上年当期所得税费用（境内口径回算金额）+上年当期所得税费用（境外口径回算金额）) x 调增比例
        BigDecimal dysdsfysnhjtz = null;
        // Same three-way rule as the actual adjustment, applied to the settlement (hjtz) cells.
        BigDecimal dqsdszsxcyhjtz = getValueFromDataMap(preDbMap, orgid, "dqsds_zsxcy#jtysbbd_hjtz");
        if (Objects.nonNull(dqsdszsxcyhjtz)) {
            if (Objects.nonNull(gaapzcjtysbbd_hjtz)) {
                dqsdszsxcyhjtz = dqsdszsxcyhjtz.add(gaapzcjtysbbd_hjtz);
            }
            dysdsfysnhjtz = dqsdszsxcyhjtz.multiply(dysdsSnqnjts_sl).setScale(2, BigDecimal.ROUND_HALF_UP);
        } else if (Objects.nonNull(gaapzcjtysbbd_hjtz)) {
            dysdsfysnhjtz = gaapzcjtysbbd_hjtz.multiply(dysdsSnqnjts_sl).setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            dysdsfysnhjtz = new BigDecimal("0.00");
        }
        BigDecimal dysdsfyzmyjt = getValueFromDataMap(sdsMap, orgid, "sjjs_dysdsfy_zmyjt#sjjs_je");
        BigDecimal dysdsfyzmtz = getValueFromDataMap(sdsMap, orgid, "sjjs_dysdsfy_zmtz#sjjs_je");
        BigDecimal dysdsfybqtz = getValueFromDataMap(sdsMap, orgid, "sjjs_dysdsfy_bqtz#sjjs_je");
        // 递延所得税费用比率
        String dysdsfy = etrInfo != null && etrInfo.get("dysdsfy") != null ? etrInfo.getBigDecimal("dysdsfy").multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) + "%" : null;
        String jsndysdsfy = etrInfo != null && etrInfo.get("jsndysdsfy") != null ? etrInfo.getBigDecimal("jsndysdsfy").multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) + "%" : null;

        // 有效所得税费率
        String yxsfl = etrInfo != null && etrInfo.get("yxsfl") != null ? etrInfo.getBigDecimal("yxsfl").multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) + "%" : null;
        String jsnyxsfl = etrInfo != null && etrInfo.get("jsnyxsfl") != null ? etrInfo.getBigDecimal("jsnyxsfl").multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) + "%" : null;
        // 备注
        String remarks = declareMain.getString("remarks");
        // The element order must stay aligned with FIELDS, because CollectionInput reads the
        // values by position.
        return new Object[]{sbbId, orgName, orgNumber, accountSetType, sqlr, dqsdsfybnfy, dqsdsfysnsjtz,
                dqsdsfysnhjtz, dqsdsfyzmyjt, dqsdsfyzmtz, dqsdsfybqtz, dqsdsfy, jsndqsdsfy,
                dysdsfybnfy, dysdsfysnsjtz, dysdsfysnhjtz, dysdsfyzmyjt, dysdsfyzmtz, dysdsfybqtz,
                dysdsfy, jsndysdsfy, yxsfl, jsnyxsfl, remarks};
    }

    /**
     * 获取境外GAAP资产（递延所得税资产|负债）金额
     *
     * @param preDbMap         （orgId,(单元格CODE,金额)）数据
     * @param orgId            组织id
     * @param gaapZcfetchItems 境外GAAP资产的取数项id
     * @param bdtype           比对类型, 作为结果键的前缀
     * @return 实际调整与汇算调整的合计金额
     */
    private Map<String, BigDecimal> getGappZcValueSum(Map<Long, Map<String, BigDecimal>> preDbMap, long orgId, List<Long> gaapZcfetchItems, String bdtype) {

        // The sums are built from the keys that queryDetailMap creates for GAAP dynamic rows; both
        // results always start at 0.00.
        Map<String, BigDecimal> resultMap = new HashMap<>(12);

        // Returns an empty map when there is no data for the organisation or no fetch items, so
        // the caller's putAll adds nothing.
        if (MapUtils.isEmpty(preDbMap) || MapUtils.isEmpty(preDbMap.get(orgId)) || ObjectUtils.isEmpty(gaapZcfetchItems)) {
            return resultMap;
        }

        Map<String, BigDecimal> map = preDbMap.get(orgId);
        BigDecimal snsjtz = new BigDecimal("0.00");
        BigDecimal snhjtz = new BigDecimal("0.00");
        if (ObjectUtils.isNotEmpty(map)) {
            Set<Map.Entry<String, BigDecimal>> entries = map.entrySet();
            for (Map.Entry<String, BigDecimal> entry : entries) {
                String entryKey = entry.getKey();
                BigDecimal entryValue = entry.getValue();
                if (ObjectUtils.isNotEmpty(entryKey)) {
                    // 键形如 "取数项id_单元格编码"
                    String[] split = entryKey.split("_");
                    // Only keys with at least two underscore-separated parts, whose first part is
                    // all digits and is one of the given fetch item ids, are summed; the other map
                    // entries are plain cell codes and are ignored.
                    if (split.length >= 2 && split[0].matches("[0-9]+")) {
                        if (gaapZcfetchItems.contains(Long.valueOf(split[0]))) {
                            // A key ending in jtysbbd_sjtz adds to the actual adjustment sum, one
                            // ending in jtysbbd_hjtz adds to the settlement sum, and any other
                            // ending is skipped.
                            if (entryKey.endsWith("jtysbbd_sjtz")) {
                                snsjtz = snsjtz.add(entryValue);
                            } else if (entryKey.endsWith("jtysbbd_hjtz")) {
                                snhjtz = snhjtz.add(entryValue);
                            }
                        }
                    }
                }
            }
        }

        // Both keys are written even when nothing matched, so a caller that reached this point
        // finds 0.00 sums rather than null.
        resultMap.put(bdtype + "_gaapzcjtysbbd_sjtz", snsjtz);
        resultMap.put(bdtype + "_gaapzcjtysbbd_hjtz", snhjtz);
        return resultMap;
    }

    /**
     * 获取所得税底稿表相关信息
     *
     * @param sbbIds 申报表id集合
     * @return 底稿表dy集合
     */
    private List<DynamicObject> getEtrInfo(Collection<Long> sbbIds) {
        // Returns a new empty list without querying when there are no declaration ids.
        if (CollectionUtils.isEmpty(sbbIds)) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("draftid", "in", sbbIds);
        // Loads the draft rate entities whose draftid is one of the declaration ids, with just the
        // rate fields handleRowData formats.
        return Arrays.asList(BusinessDataServiceHelper.load("itp_draft_etr",
                "id,yxsfl,jsnyxsfl,dqsdsfy,jsndqsdsfy,dysdsfy,jsndysdsfy,draftid", new QFilter[]{filter}));
    }

    /**
     * 从转换好的数据中取单元格金额
     *
     * @param dataMap  转换好的数据
     * @param orgId    组织id
     * @param cellNumer 单元格编码
     * @return 单元格金额, 无数据时为null
     */
    private BigDecimal getValueFromDataMap(Map<Long, Map<String, BigDecimal>> dataMap, long orgId, String cellNumer) {
        // Returns null when the map is empty or has no entry for the organisation, and get returns
        // null when the cell code is absent, so callers must handle null.
        if (MapUtils.isEmpty(dataMap) || MapUtils.isEmpty(dataMap.get(orgId))) {
            return null;
        }
        return dataMap.get(orgId).get(cellNumer);
    }

    /**
     * 将申报详情表转换成(orgId,(单元格CODE,金额))的格式
     *
     * @param declareMainList 申报主表数据
     * @return （orgId,(单元格CODE,金额)）数据
     */
    private Map<Long, Map<String, BigDecimal>> queryDetailMap(DynamicObjectCollection declareMainList) {
        // An empty declaration list gives an empty map without loading details.
        if (CollectionUtils.isEmpty(declareMainList)) {
            return new HashMap<>(8);
        }
        // Maps each declaration id to its organisation, so the details, which only carry the
        // declaration id as entryid, can be filed under an organisation.
        Map<Long, Long> sbbIdOrgIdMap = declareMainList.stream()
                .collect(Collectors.toMap(m -> m.getLong("id"), m -> m.getLong("orgid")));
        QFilter qFilter = new QFilter("entryid", "in", sbbIdOrgIdMap.keySet());
        DynamicObject[] details = BusinessDataServiceHelper.load("tpo_declare_detail_tsd",
                "id,entryid,cellnumber,row,column,dynrowno,index,valuetype,value,version", new QFilter[]{qFilter});
        // Details are grouped by declaration; entryid is read as a string here and parsed back to
        // Long below for the organisation lookup.
        Map<String, List<DynamicObject>> groupRows = Arrays.stream(details)
                .collect(Collectors.groupingBy(detail -> detail.getString("entryid")));
        Map<Long, Map<String, BigDecimal>> result = new HashMap<>(8);
        for (Map.Entry<String, List<DynamicObject>> entry : groupRows.entrySet()) {
            Long id = Long.parseLong(entry.getKey());
            Long orgId = sbbIdOrgIdMap.get(id);
            List<DynamicObject> values = entry.getValue();
            // Cell code to amount map of one declaration, which becomes that organisation's entry
            // in the result.
            HashMap<String, BigDecimal> map = new HashMap<>(64);
            // 动态行中只处理GAAP资产部分, 其余动态行数据跳过
            // indexMap: 行号(index) -> 报表项目(dqsds_bbxm)的值
            // dynValueMap: 行号(index) -> (单元格编码 -> 值)
            Map<String, String> indexMap = new HashMap<>(64);
            Map<String, Map<String, String>> dynValueMap = new HashMap<>(64);
            for (DynamicObject cellDyo : values) {
                // Cells whose dynrowno contains '#' belong to dynamic rows; only the
                // dqsds_gaaptz_cyxm#1 rows are kept, and every other dynamic cell is skipped by
                // the continue.
                String dynRowNo = cellDyo.getString("dynrowno");
                if (!StringUtils.isEmpty(dynRowNo) && dynRowNo.contains("#")) {
                    if ("dqsds_gaaptz_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                        String cellnumber = cellDyo.getString("cellnumber");
                        String cellValue = cellDyo.getString("value");
                        String index = cellDyo.getString("index");
                        if (ObjectUtils.isNotEmpty(cellnumber)) {
                            // In a kept dynamic row, the cell ending in dqsds_bbxm gives the row's
                            // item value, stored by the row's index; its other cells are stored by
                            // the same index and joined with that value after the loop.
                            if (cellnumber.endsWith("dqsds_bbxm")) {
                                indexMap.put(index, cellValue);
                                continue;
                            }
                            if (!dynValueMap.containsKey(index)) {
                                dynValueMap.put(index, new HashMap<>(2));
                            }
                            dynValueMap.get(index).put(cellnumber, cellValue);
                        }
                    }
                    continue;
                }
                // Fixed cells are stored under their own code, rounded half up to two decimals
                // ("12.345" becomes 12.35). A value that is missing or not numeric is logged, and
                // the cell is left out of the map.
                String cellnumber = cellDyo.getString("cellnumber");
                String cellValue = cellDyo.getString("value");
                try {
                    map.put(cellnumber, new BigDecimal(cellValue).setScale(2, BigDecimal.ROUND_HALF_UP));
                } catch (Exception e) {
                    logger.error("底稿数据异常，sbbid:{},cellnumber:{},value:{}", id, cellnumber, cellValue);
                }
            }

            // Joins each indexed item value with the other cells of its row into keys of the form
            // item + "_" + cell code. A row with item value V and a cell ending in jtysbbd_sjtz
            // valued "50" yields the key "V_" plus that cell code with amount 50.00; rows without
            // an item cell add nothing.
            if (ObjectUtils.isNotEmpty(indexMap)) {
                Set<Map.Entry<String, String>> entries = indexMap.entrySet();
                for (Map.Entry<String, String> et : entries) {
                    String etkey = et.getKey();
                    String etValue = et.getValue();
                    Map<String, String> dynRowValuesMap = dynValueMap.get(etkey);
                    if (ObjectUtils.isNotEmpty(dynRowValuesMap)) {
                        Set<Map.Entry<String, String>> cellValues = dynRowValuesMap.entrySet();
                        for (Map.Entry<String, String> cellValue : cellValues) {
                            try {
                                map.put(etValue + "_" + cellValue.getKey(), new BigDecimal(cellValue.getValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
                            } catch (Exception e) {
                                logger.error("底稿数据异常，sbbid:{},cellnumber:{},value:{}", id, cellValue.getKey(), cellValue.getValue());
                            }
                        }
                    }
                }
            }
            // The per-declaration map is filed under the declaration's organisation id.
            result.put(orgId, map);
        }
        return result;
    }

    /**
     * 查询申报主表数据
     *
     * @param orgIds          组织id集合
     * @param taxationSysId   税务体系id
     * @param endDate         当年终点日期
     * @param accountSetType  核算类型
     * @param isTaxAdjOrBd 是否为当期所得税调整表模版
     * @return 申报行数据
     */
    private DynamicObjectCollection queryDeclareMain(Collection<Long> orgIds, Long taxationSysId, Date endDate, String accountSetType,
                                                     Boolean isTaxAdjOrBd) {
        // With the flag true the adjustment template is used, otherwise the comparison template;
        // jtzt selects the JT template and any other account set type, null included, selects the
        // BD template.
        String templateNum;
        if (isTaxAdjOrBd) {
            templateNum = JT_ZT.equalsIgnoreCase(accountSetType) ? "INCOME-TAX-ADJ-JT" : "INCOME-TAX-ADJ-BD";
        } else {
            templateNum = JT_ZT.equalsIgnoreCase(accountSetType) ? "PRO-DECLARE-THAN-JT" : "PRO-DECLARE-THAN-BD";
        }
        QFilter qFilter = new QFilter("number", "=", templateNum);
        // The template is looked up by its number, and its id restricts the declarations to that
        // template.
        DynamicObject template = QueryServiceHelper.queryOne("tpo_template", "id,number", new QFilter[]{qFilter});
        // Returns an empty collection unless organisations, taxation system, date, account set
        // type and template are all present.
        if (!CollectionUtils.isEmpty(orgIds) && taxationSysId != null && endDate != null && accountSetType != null && template != null) {
            // Declarations must match the period end date exactly and are sorted by organisation
            // number, which sets the report row order.
            QFilter mainFilter = new QFilter("org", "in", orgIds).and("taxsystem", "=", taxationSysId)
                    .and("skssqz", "=", endDate).and("templateid", "=", template.get("id"));
            return QueryServiceHelper.query("tpo_declare_main_tsd", "id,org.name,org.number,org.id as orgid,skssqz,templatetype,taxsystem,remarks", new QFilter[]{mainFilter}, "org.number asc");
        }
        return new DynamicObjectCollection();
    }

    /**
     * 按比对类型查询比对申报主表数据
     */
    private DynamicObjectCollection queryDeclareMain(Collection<Long> orgIds, Long taxationSysId, Date endDate, String accountSetType,
                                                     List<String> bdType) {
        // Always uses the comparison template and adds a comparisontype filter on the given types;
        // the other conditions and the empty-result rule match the overload above.
        String templateNum = JT_ZT.equalsIgnoreCase(accountSetType) ? "PRO-DECLARE-THAN-JT" : "PRO-DECLARE-THAN-BD";

        QFilter qFilter = new QFilter("number", "=", templateNum);
        DynamicObject template = QueryServiceHelper.queryOne("tpo_template", "id,number", new QFilter[]{qFilter});
        if (!CollectionUtils.isEmpty(orgIds) && taxationSysId != null && endDate != null && accountSetType != null && template != null) {
            QFilter mainFilter = new QFilter("org", "in", orgIds).and("taxsystem", "=", taxationSysId)
                    .and("skssqz", "=", endDate).and("templateid", "=", template.get("id")).and("comparisontype", "in", bdType);
            return QueryServiceHelper.query("tpo_declare_main_tsd", "id,org.name,org.number,org.id as orgid,skssqz,templatetype,taxsystem,comparisontype,remarks", new QFilter[]{mainFilter}, "org.number asc");
        }
        return new DynamicObjectCollection();
    }
}
