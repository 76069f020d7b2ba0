/*
 * Builds the dynamic rows of a declaration list from last year's year-end declaration. The
 * subclass picks a business type number, and query resolves it to a FetchItemBizTypeEnum constant
 * and calls buildDynMap. buildDynMap fetches the enabled leaf fetch items for that type and tax
 * system through queryFetchItem, and reads the prior declaration's cells through queryCellValue.
 * It then pairs each item with an amount, using "0" where no cell was found. The constants for
 * YWLB0001 and YWLB0004 change which prior rows are read, depending on the itp application
 * parameter zcjtsqz.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

import org.apache.commons.lang3.ObjectUtils;

public  abstract class BaseThanDynRowPlugin extends AbstractDynamicListBasePlugin {



    /**
     * Must return a number held by one of the enum constants; any other value makes query return
     * null instead of a list.
     */
    protected abstract String useBizTypeNumber();

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // When this key is absent or blank, queryCellValue returns an empty map, so every fetch
        // item ends up with amount "0".
        String preYearEndSbbId = (String) bussinessParamsVo.getExtendParams().get("preyearendsbbid");
        Object taxSysyemO = bussinessParamsVo.getExtendParams().get("taxsystem");
        // Accepts a Long directly, or anything whose toString parses as a long; a missing
        // taxsystem entry throws NullPointerException here.
        Long taxSystem = taxSysyemO instanceof Long ? (Long) taxSysyemO : Long.valueOf(taxSysyemO.toString());
        FetchItemBizTypeEnum bizTypeEnum = FetchItemBizTypeEnum.getEnumByNumber(useBizTypeNumber());
        if (null == bizTypeEnum) {
            return null;
        }
        return bizTypeEnum.buildDynMap(Long.parseLong(bussinessParamsVo.getOrgId()), preYearEndSbbId, taxSystem);
    }

    /**
     * Each constant pairs a business type number with the dynamic row number of its first row;
     * that number ends in "1", which buildDynMap replaces with the running row index.
     */
    enum FetchItemBizTypeEnum {

        YWLB0001("YWLB0001", "dqsds_zsxcy_cyxm#1") {
            @Override
            protected Map<String, Map<String, String>> queryCellValue(long orgId, String preYearEndSbbId, String dynRowNo, String bbxmEndNumber, String amountEndNumber) {
                // When zcjtsqz equals "bnjt" ignoring case, the default lookup is used; any other
                // value switches to the zcycgl rows, whose cells end in zcycgl_bbxm and
                // zcycgl_qmye instead of the passed suffixes.
                String zcjtsqzParam = (String) SystemParamUtil.getAppParameter("itp", "zcjtsqz", orgId);
                if (StringUtil.equalsIgnoreCase(zcjtsqzParam, "bnjt")) {
                    return super.queryCellValue(orgId, preYearEndSbbId, dynRowNo, bbxmEndNumber, amountEndNumber);
                }
                String zchycglDynRowNo = "zcycgl_zsxcy_cyxm#1";
                return super.queryCellValue(orgId, preYearEndSbbId, zchycglDynRowNo, zcycglBbxmEndNumber, queryQmyeEndNumber);
            }
        },
        YWLB0002("YWLB0002", "dqsds_yjxcy_cyxm#1"),
        YWLB0003("YWLB0003", "dqsds_jnsejm_xm#1"),
        YWLB0010("YWLB0010", "dqsds_jwsedm_xm#1"),
        YWLB0004("YWLB0004", "dqsds_gaaptz_cyxm#1") {
            @Override
            protected Map<String, Map<String, String>> queryCellValue(long orgId, String preYearEndSbbId, String dynRowNo, String bbxmEndNumber, String amountEndNumber) {
                String zcjtsqzParam = (String) SystemParamUtil.getAppParameter("itp", "zcjtsqz", orgId);
                if (StringUtil.equalsIgnoreCase(zcjtsqzParam, "bnjt")) {
                    return super.queryCellValue(orgId, preYearEndSbbId, dynRowNo, bbxmEndNumber, amountEndNumber);
                }
                Map<String, Map<String, String>> totalMap = new HashMap<>();
                String zchycglDynRowNo = "zcycgl_gaap_zsxcy_cyxm#1";
                String zchycglyjxcyDynRowNo = "zcycgl_gaap_yjxcy_cyxm#1";
                // Both reads key their rows by the same kind of index, so each key is prefixed
                // with its row number to keep the two sets apart; for example, index "2" becomes
                // "zcycgl_gaap_zsxcy_cyxm#12".
                super.queryCellValue(orgId, preYearEndSbbId, zchycglDynRowNo, zcycglBbxmEndNumber, queryQmyeEndNumber).forEach((index, cells) -> totalMap.put(zchycglDynRowNo + index, cells));
                super.queryCellValue(orgId, preYearEndSbbId, zchycglyjxcyDynRowNo, zcycglBbxmEndNumber, queryQmyeEndNumber).forEach((index, cells) -> totalMap.put(zchycglyjxcyDynRowNo + index, cells));
                return totalMap;
            }

            @Override
            protected List<Map<String, Object>> buildDynMap(long orgId, String preYearEndSbbId, Long taxSystem) {
                List<Map<String, Object>> list = new ArrayList<>();
                List<String> allFetchItemList = new ArrayList<>();
                // Fetch items of YWLB0004, YWLB0005 and YWLB0006 are merged into one list, since
                // all three constants share the row number dqsds_gaaptz_cyxm#1; an id appearing
                // under more than one type yields a single row.
                allFetchItemList.addAll(queryFetchItem(YWLB0004.getNumber(),taxSystem));
                allFetchItemList.addAll(queryFetchItem(YWLB0005.getNumber(),taxSystem));
                allFetchItemList.addAll(queryFetchItem(YWLB0006.getNumber(),taxSystem));
                String dynRowNo = getDynRowNo();
                if(ObjectUtils.isNotEmpty(allFetchItemList)) {
                    Map<String, Map<String, String>> map = queryCellValue(orgId, preYearEndSbbId, dynRowNo, bbxmEndNumber, queryHjEndNumber);
                    Map<String, String> fetchItemValueMap = new LinkedHashMap<>(allFetchItemList.size());
                    if (ObjectUtils.isNotEmpty(map)) {
                        for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
                            Map<String, String> subMap = entry.getValue();
                            fetchItemValueMap.put(subMap.get(KEY_BBXM), subMap.get(KEY_AMOUNT));
                        }
                    }
                    allFetchItemList.stream().filter(id -> !fetchItemValueMap.containsKey(id)).forEach(id -> fetchItemValueMap.put(id, String.valueOf(0)));
                    int index = 1;
                    for(Map.Entry<String,String> row : fetchItemValueMap.entrySet()){

                        Map<String, Object> dynRowMap = new HashMap<>(2);
                        // With dynRowNo "dqsds_gaaptz_cyxm#1" the prefix is "dqsds_gaaptz_cyxm#",
                        // so row 3 gets the keys "dqsds_gaaptz_cyxm#3#dqsds_bbxm" for the item id
                        // and "dqsds_gaaptz_cyxm#3#jtysbbd_jts" for its amount.
                        dynRowMap.put(dynRowNo.substring(0,dynRowNo.lastIndexOf("1")) + index + "#" + bbxmEndNumber, row.getKey());
                        dynRowMap.put(dynRowNo.substring(0,dynRowNo.lastIndexOf("1")) + index + "#" + JTYSBBD_JTS, row.getValue());
                        index++;

                        list.add(dynRowMap);
                    }
                }
                return list;
            }
        },
        YWLB0005("YWLB0005", "dqsds_gaaptz_cyxm#1"),
        YWLB0006("YWLB0006", "dqsds_gaaptz_cyxm#1");

        private String number;
        private String dynRowNo;


        /**
         * Cell-number suffixes that queryCellValue matches with endsWith; JTYSBBD_JTS is instead
         * the suffix of the amount key in each output row.
         */
        protected String zcycglBbxmEndNumber = "zcycgl_bbxm";
        protected String queryQmyeEndNumber = "zcycgl_qmye";
        protected String bbxmEndNumber = "dqsds_bbxm";
        protected String queryHjEndNumber = "dqsds_hj";
        protected String JTYSBBD_JTS = "jtysbbd_jts";
        /**
         * Inner keys of the per-index maps built by queryCellValue and read back by buildDynMap.
         */
        private static final String KEY_BBXM = "bbxm";
        private static final String KEY_AMOUNT = "amount";

        /**
         * Returns an empty list when the type has no fetch items, even if the prior declaration
         * holds values. Otherwise, items found in the prior cells come first, in the iteration
         * order of the HashMap queryCellValue returns, and the remaining items follow in query
         * order.
         */
        protected List<Map<String, Object>> buildDynMap(long orgId, String preYearEndSbbId, Long taxSystem) {
            List<Map<String, Object>> list = new ArrayList<>();
            List<String> fetchItemList = queryFetchItem(number,taxSystem);
                if(ObjectUtils.isNotEmpty(fetchItemList)) {
                    Map<String, Map<String, String>> map = queryCellValue(orgId, preYearEndSbbId, dynRowNo, bbxmEndNumber, queryHjEndNumber);
                    Map<String, String> fetchItemValueMap = new LinkedHashMap<>(fetchItemList.size());
                    if (ObjectUtils.isNotEmpty(map)) {
                        for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
                            Map<String, String> subMap = entry.getValue();
                            // Prior rows are kept even when their bbxm value is not among the
                            // current fetch items.
                            fetchItemValueMap.put(subMap.get(KEY_BBXM), subMap.get(KEY_AMOUNT));
                        }
                    }
                    // Only items with no prior value are added here, so a value read from the
                    // prior declaration is never overwritten with "0".
                    fetchItemList.stream().filter(id -> !fetchItemValueMap.containsKey(id)).forEach(id -> fetchItemValueMap.put(id, "0"));
                    int index = 1;
                    for(Map.Entry<String,String> row : fetchItemValueMap.entrySet()){

                        Map<String, Object> dynRowMap = new HashMap<>(2);
                        dynRowMap.put(dynRowNo.substring(0,dynRowNo.lastIndexOf("1")) + index + "#" + bbxmEndNumber, row.getKey());
                        dynRowMap.put(dynRowNo.substring(0,dynRowNo.lastIndexOf("1")) + index + "#" + JTYSBBD_JTS, row.getValue());
                        index++;

                        list.add(dynRowMap);
                    }
                }
            return list;
        }

        /**
         * Groups the prior declaration's detail cells by their index. For each index it stores the
         * bbxm cell (number ending in bbxmEndNumber) and the amount cell (ending in
         * amountEndNumber). A non-numeric preYearEndSbbId throws NumberFormatException.
         */
        protected Map<String, Map<String, String>> queryCellValue(long orgId, String preYearEndSbbId, String dynRowNo, String bbxmEndNumber, String amountEndNumber) {
            Map<String, Map<String, String>> resultMap = new HashMap<>(8);
            if (StringUtil.isEmpty(preYearEndSbbId)) {
                return resultMap;
            }
            QFilter entryidQ = new QFilter("entryid", "=", Long.parseLong(preYearEndSbbId));
            QFilter dynRowNoQ = new QFilter("dynrowno", "=", dynRowNo);
            DynamicObjectCollection collection = QueryServiceHelper.query("tpo_declare_detail_tsd", "index,cellnumber,value", new QFilter[]{entryidQ,dynRowNoQ});
            collection.stream().forEach(row -> {
                String index = row.getString("index");
                // Every index gets an inner map, even one whose cells match neither suffix, so
                // such an index yields a null bbxm and a null amount.
                if (!resultMap.containsKey(index)){
                    Map<String, String> map = new HashMap<>();
                    resultMap.put(index, map);
                }
                // The bbxm suffix is tested first, so a cell number ending in both suffixes is
                // stored only as bbxm.
                if (row.getString("cellnumber").endsWith(bbxmEndNumber)) {
                    resultMap.get(index).put(KEY_BBXM, row.getString("value"));
                }else if (row.getString("cellnumber").endsWith(amountEndNumber)) {
                    resultMap.get(index).put(KEY_AMOUNT, row.getString("value"));
                }
            });
            return resultMap;
        }

        /**
         * Returns the ids of enabled leaf fetch items as strings, so they can be compared with the
         * bbxm cell values, which hold item ids as text.
         */
        protected List<String> queryFetchItem(String bizTypeNumber,Long taxationSys) {

            QFilter enableQ = new QFilter("enable", "=", Boolean.TRUE);
            QFilter taxSystemQ = new QFilter("taxationsys", "=", taxationSys);
            QFilter bizTypeNumberQ = new QFilter("biztype.number", "=", bizTypeNumber);
            QFilter isLeafQ = new QFilter("isleaf", "=", Boolean.TRUE);
            DynamicObjectCollection collection = QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[]{enableQ, taxSystemQ, bizTypeNumberQ, isLeafQ});
            return collection.stream().map(row -> row.getString("id")).collect(Collectors.toList());
        }

        FetchItemBizTypeEnum(String number, String dynRowNo) {
            this.number = number;
            this.dynRowNo = dynRowNo;
        }
        public String getNumber() {
            return number;
        }
        public String getDynRowNo() {
            return dynRowNo;
        }

        /**
         * Linear scan that returns the first constant whose number equals the argument; a null or
         * unknown number returns null.
         */
        public static FetchItemBizTypeEnum getEnumByNumber(String number) {
            for (FetchItemBizTypeEnum bizTypeEnum : FetchItemBizTypeEnum.values()) {
                if (bizTypeEnum.getNumber().equals(number)) {
                    return bizTypeEnum;
                }
            }
            return null;
        }
    }

}
