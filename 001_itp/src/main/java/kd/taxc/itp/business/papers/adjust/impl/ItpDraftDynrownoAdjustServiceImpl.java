/*
 * Computes adjustment values for the ncye_tz column of two kinds of dynamic rows
 * (zcycgl_gaap_zsxcy_cyxm and zcycgl_zsxcy_cyxm) of a draft held in the child page cache, using a
 * comparison declaration table. doAdjust and cancelAdjust both call getDynRowList for each row
 * prefix and map each row's bbxm value to its ncye_tz cell key. They then call
 * queryThanRtaTableRowDataList, which joins the comparison table's project cells with an
 * adjustment column on the same dynamic row. doAdjust writes the comparison value into the result
 * map keyed by ncye_tz cell key; cancelAdjust writes the draft value minus the comparison value.
 */
package kd.taxc.itp.business.papers.adjust.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

/**
 * 暂时性差异分析底稿动态行的调整数处理
 *
 */
public class ItpDraftDynrownoAdjustServiceImpl extends AbstractItpDraftAdjustService {

    /**
     * 调整数
     *  处理 zcycgl_gaap_zsxcy_cyxm 与 zcycgl_zsxcy_cyxm 两类动态行
     * @param result 返回结果Map
     * @param vo 查询条件
     * @param compareMainDraft 查询出来的数据
     */
    @Override
    public void doAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject compareMainDraft) {
        // The gaap rows come first and the zs rows after, so when two rows share a bbxm value, the
        // entry built later from the zs row replaces the gaap one in the maps below.
        List<Map<String, String>> rowList = getDynRowList("zcycgl_gaap_zsxcy_cyxm", vo);
        List<Map<String, String>> rowListzs = getDynRowList("zcycgl_zsxcy_cyxm", vo);
        if (!ObjectUtils.isEmpty(rowList)) {
            rowList.addAll(rowListzs);
        } else {
            rowList = rowListzs;
        }
        // When neither prefix has rows in the cache, the result map is left unchanged.
        if (ObjectUtils.isEmpty(rowList)) {
            return;
        }
        //map key 为 bbxm 单元格的值，map value 为同一行 ncye_tz 的 cellnumber
        String bbxmColumn = "#zcycgl_bbxm";
        Map<String, String> bbxmkeyAndIdMap = new HashMap<>(12);
        Map<String, String> bbxmkeyAndNcstzValueMap = new HashMap<>(12);
        // Each row map holds one bbxm key and at most one ncye_tz key with the same prefix, so the
        // sibling key is found by swapping the suffix; for example "P#zcycgl_bbxm" maps to
        // "P#zcycgl_ncye_tz".
        rowList.stream().forEach(row -> {
            Set<String> keys = row.keySet();
            keys.stream().forEach(o -> {
                if (o.endsWith(bbxmColumn)) {
                    String temp = o.substring(0, o.length() - bbxmColumn.length());
                    bbxmkeyAndIdMap.put(row.get(o), new StringBuilder(temp).append("#zcycgl_ncye_tz").toString());
                }
                if (o.endsWith("#zcycgl_ncye_tz")) {
                    String temp = o.substring(0, o.length() - "#zcycgl_ncye_tz".length());
                    bbxmkeyAndNcstzValueMap.put(row.get(new StringBuilder(temp).append(bbxmColumn).toString()), row.get(o));
                }
            });
        });
        //比较表中 项目id 与对应列的值
        DataSet rows = queryThanRtaTableRowDataList(bbxmkeyAndIdMap, "adjustncs", compareMainDraft, vo);

        // Each joined row carries bbId (the comparison project value), bbcellnumber (its cell
        // number) and the adjustment column value from the same dynrowno and index.
        while (rows.hasNext()) {
            Row next = rows.next();
            String nextValue = next.getString("value");
            //只处理草稿中存在的项目，且比较表值非零
            if (bbxmkeyAndIdMap.containsKey(next.getString("bbId")) && checkStringCovertDecimal(nextValue) && (new BigDecimal(nextValue).doubleValue() != 0)) {
                String bbcellnumber = next.getString("bbcellnumber");
                String value = "";
                //若基准表为zsxcy_cyxm,键基准表的cyxm 非zsxcy_cyxm的不做处理。
                if (bbcellnumber.startsWith("dqsds_zsxcy_cyxm")) {
                    if (!bbxmkeyAndIdMap.get(next.getString("bbId")).startsWith("zcycgl_zsxcy_cyxm")) {
                        continue;
                    }
                }
                value = next.getString("value");
                    // The comparison text is stored as returned, without rounding, under the
                    // draft's ncye_tz cell key.
                    result.put(bbxmkeyAndIdMap.get(next.getString("bbId")), value);
            }
        }
        // The joined DataSet is closed here once it has been fully read.
        rows.close();
    }

    /**
     * 调整数取消
     *
     * @param result 返回结果Map
     * @param vo 查询条件
     * @param compareMainDraft 查询出来的数据
     */
    @Override
    public void cancelAdjust(Map<String, java.lang.String> result, QueryBussinessVo vo, DynamicObject compareMainDraft) {
        List<Map<String, String>> rowList = getDynRowList("zcycgl_gaap_zsxcy_cyxm", vo);
        List<Map<String, String>> rowListzs = getDynRowList("zcycgl_zsxcy_cyxm", vo);
        if (!ObjectUtils.isEmpty(rowList)) {
            rowList.addAll(rowListzs);
        } else {
            rowList = rowListzs;
        }
        if (ObjectUtils.isEmpty(rowList)) {
            return;
        }
        //key 为 bbxm 单元格的值 值为填报表ncstz的cellnumber
        String bbxmColumn = "#zcycgl_bbxm";
        Map<String, String> bbxmkeyAndIdMap = new HashMap<>(12);
        Map<String, String> bbxmkeyAndNcstzValueMap = new HashMap<>(12);
        rowList.stream().forEach(row -> {
            Set<String> keys = row.keySet();
            keys.stream().forEach(o -> {
                if (o.endsWith(bbxmColumn)) {
                    String temp = o.substring(0, o.length() - bbxmColumn.length());
                    bbxmkeyAndIdMap.put(row.get(o), new StringBuilder(temp).append("#zcycgl_ncye_tz").toString());
                }
                // This map holds the draft's current ncye_tz value, which getDynRowList has
                // already defaulted to "0.00" when blank.
                if (o.endsWith("#zcycgl_ncye_tz")) {
                    String temp = o.substring(0, o.length() - "#zcycgl_ncye_tz".length());
                    //用于取消调整数时，基准表的行号作为key 取出填报表中行号对应的value的值，基准表值-填报表值，获取和需减掉的值。
                    bbxmkeyAndNcstzValueMap.put(row.get(new StringBuilder(temp).append(bbxmColumn).toString()), row.get(o));
                }
            });
        });
        // Passing "canceladjust" lets the query pick the sjtz or hjtz column, depending on the
        // comparison type.
        DataSet rows = queryThanRtaTableRowDataList(bbxmkeyAndIdMap, "canceladjust", compareMainDraft, vo);

        while (rows.hasNext()) {
            Row next = rows.next();
            String nextValue = next.getString("value");
            if (bbxmkeyAndIdMap.containsKey(next.getString("bbId")) && checkStringCovertDecimal(nextValue) && (new BigDecimal(nextValue).doubleValue() != 0)) {
                String bbcellnumber = next.getString("bbcellnumber");
                String value = "";
                if (bbcellnumber.startsWith("dqsds_zsxcy_cyxm")) {
                    if (!bbxmkeyAndIdMap.get(next.getString("bbId")).startsWith("zcycgl_zsxcy_cyxm")) {
                        continue;
                    }
                }
                BigDecimal bbxmValue = new BigDecimal(bbxmkeyAndNcstzValueMap.get(next.getString("bbId")));
                BigDecimal bdbValue = new BigDecimal(next.getString("value"));
                // The draft value minus the comparison value, rounded half up to two places; for
                // example 100.00 minus 30.5 gives "69.50".
                value = bbxmValue.subtract(bdbValue).setScale(2, RoundingMode.HALF_UP).toString();
                result.put(bbxmkeyAndIdMap.get(next.getString("bbId")), value);
            }
        }
        rows.close();
    }


    /**
     * 查询比较表中项目行与对应调整列的值
     *
     * @param bbxmkeyAndIdMap
     * @param operationType
     * @param data
     * @param vo
     * @return
     */
    private DataSet queryThanRtaTableRowDataList(Map<String, String> bbxmkeyAndIdMap, String operationType, DynamicObject data, QueryBussinessVo vo) {
        String columnDimension = "%#jtysbbd_rtacyxj";
        // doAdjust always reads rtacyxj. For cancel, comparison type sdbd reads sjtz, and hjbd
        // reads hjtz only when vo.getSize() is 2; every other case keeps rtacyxj.
        if (operationType.equals("canceladjust") && "sdbd".equals(data.getString("comparisontype"))) {
            columnDimension = "%#jtysbbd_sjtz";
        } else if (operationType.equals("canceladjust") && ("hjbd".equals(data.getString("comparisontype")) && vo.getSize() == 2)) {
            columnDimension = "%#jtysbbd_hjtz";
        }
        QFilter q1 = new QFilter("cellnumber", "like", "%#dqsds_bbxm");
        QFilter q2 = new QFilter("cellnumber", "like", columnDimension);
        // A single read loads both the bbxm cells and the chosen column cells of the dqsds_
        // dynamic rows that belong to the comparison entry with data's id.
        DataSet dataSet = QueryServiceHelper.queryDataSet("DeclareDetailTable",
                MultiTableEnum.TSD001.getDeclareDetailTabled(),
                "cellnumber,dynrowno,value,index",
                new QFilter[]{
                        new QFilter("dynrowno", "like", "dqsds_%").and("entryid", "=", data.getLong("id")).and(q1.or(q2))
                }, null);
        QFilter q3 = new QFilter("value", "in", bbxmkeyAndIdMap.keySet());
        QFilter q4 = new QFilter("cellnumber", "like", "%#dqsds_bbxm");
        // Each side works on its own copy of the query result; the project side keeps only the
        // values present as keys in the draft map.
        DataSet dataSetBbxm = dataSet.copy().filter(q3.and(q4).toString());
        DataSet dataSetRta = dataSet.copy().filter(q2.toString());
        // The inner join pairs a project cell with the adjustment cell of the same dynrowno and
        // index, so a row missing either cell yields nothing. The left columns are renamed to
        // bbcellnumber and bbId.
        JoinDataSet join = dataSetBbxm.join(dataSetRta, JoinType.INNER);
        DataSet rows = join.on("dynrowno", "dynrowno").on("index", "index")
                .select(new String[]{"dynrowno", "cellnumber bbcellnumber", "value bbId"}, new String[]{"cellnumber", "value"})
                .finish();
        // Only the intermediate sets are closed here; the joined result goes back to the caller,
        // which closes it after iterating.
        dataSet.close();
        dataSetBbxm.close();
        dataSetRta.close();
        return rows;
    }

    /**
     * 将暂时性差异分析底稿中的动态行按行组合为 bbxm 列与 ncye_tz 列
     *
     * @param precellkey 单元格前缀
     * @param vo queryBusiness 参数
     */
    private List<Map<String, String>> getDynRowList(String precellkey, QueryBussinessVo vo) {
        IPageCache childPagecache = vo.getChildrenPagecache();
        // "showData" maps cell keys to the values shown in the draft.
        Map<String, String> showAllMap = TreeUtils.getCache(childPagecache, "showData", Map.class);
        List<Map<String, String>> rowList = new ArrayList<>(2);
        if (ObjectUtils.isEmpty(showAllMap)) {
            return rowList;
        }
        // The stream is lazy and only runs at the forEach below, after entrytz has been filled.
        Stream<Map.Entry<String, String>> entryStreambbxm = showAllMap.entrySet().stream().filter(entry -> entry.getKey().startsWith(precellkey) && entry.getKey().endsWith("#zcycgl_bbxm"));
        Set<Map.Entry<String, String>> entrys = showAllMap.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrys.iterator();
        // This collects every ncye_tz cell under the prefix, so each bbxm row can look up its
        // sibling.
        Map<String, String> entrytz = new HashMap<>(12);
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String entrykey = next.getKey();
            if (entrykey.startsWith(precellkey) && entrykey.endsWith("#zcycgl_ncye_tz")) {
                entrytz.put(entrykey, next.getValue());
            }
        }
        entryStreambbxm.forEach(entry -> {
            Map<String, String> map = new HashMap<>(2);
            String entryKey = entry.getKey();
            map.put(entryKey, entry.getValue());
            Set<Map.Entry<String, String>> entries = entrytz.entrySet();
            for (Map.Entry<String, String> tz : entries) {
                String tzkey = tz.getKey();
                // The cells match when their keys share the part before their suffixes. The first
                // match is taken; a bbxm row with no match keeps only its bbxm entry.
                if (entryKey.substring(0, entryKey.length() - "#zcycgl_bbxm".length()).equals(tzkey.substring(0, tzkey.length() - "#zcycgl_ncye_tz".length()))) {
                    // A null or empty amount becomes "0.00" so that cancelAdjust can parse it as a
                    // decimal.
                    String value = (!(tz.getValue() == null) && !"".equals(tz.getValue())) ? tz.getValue() : "0.00";
                    map.put(tzkey, value);
                    break;
                }
            }
            rowList.add(map);
        });
        return rowList;
    }


    /**
     * 校验能否转为decimal
     *
     * @param value
     * @return
     */
    private boolean checkStringCovertDecimal(String value) {
        // An empty value returns false, so the caller skips the row.
        if (StringUtils.isEmpty(value)) return false;
        try {
            new BigDecimal(value);
        } catch (NumberFormatException e) {
            // Non-numeric text raises a business exception with a localized message, which stops
            // the caller's loop.
            throw new KDBizException(ResManager.loadKDString("数据类型错误。", "ItpDraftDynrownoAdjustServiceImpl_0", "taxc-itp", new Object[0]));
        }
        return true;
    }
}
