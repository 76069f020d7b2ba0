/*
 * Runs static queries over declaration main and detail tables. Main records are matched by org,
 * template and tax period, and detail cells are linked to their main record through the entryid
 * field. Fixed cells are read by exact cell number. Dynamic-row cells are paired or grouped by
 * dynrowno and index. Results come back as nested maps keyed by entryid or dynrowno. The methods
 * share no state besides the logger, and each can be called on its own.
 */
package kd.taxc.itp.business.papers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

import org.apache.commons.lang3.ObjectUtils;

public class ItpMultiDataQueryBussiness {
    private static final Log logger = LogFactory.getLog(ItpMultiDataQueryBussiness.class);

    /**
     * Matches both period dates exactly, unlike the range match in queryMutliMainTableData.
     * Returns the id of one matching main record, or -1 when none is found, so callers must test
     * for -1 rather than null.
     */
    public static Long queryDraftId(String templatetype, Long orgId, Date skssqq, Date skssqz, QFilter extendQflters) {
        QFilter qFilter = new QFilter("skssqq", "=", skssqq).and("skssqz", "=", skssqz);
        qFilter.and("templatetype", "=", templatetype).and("org", "=", orgId);
        // A null extra filter is skipped; a non-null one is ANDed onto the base conditions.
        if (ObjectUtils.isNotEmpty(extendQflters)) {
            qFilter.and(extendQflters);
        }
        DynamicObject record = QueryServiceHelper.queryOne(MultiTableEnum.TSD001.getDeclareMainTable(), "id", new QFilter[] { qFilter });
        if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(record))
            return record.getLong("id");
        return -1L;
    }

    /**
     * Reads the id, cell number and value of the listed cells belonging to one main record, whose
     * id is stored as entryid on each detail row.
     */
    public static DynamicObjectCollection queryCellvaluesByIdAndCellkeyList(Long id, List<String> cellKeyList) {
        QFilter filter = new QFilter("entryid", "=", id)
                .and("cellnumber", "in", cellKeyList);
        return QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareDetailTabled(), "id,cellnumber,value", new QFilter[] { filter });
    }

    /**
     * Selects main records whose whole period lies inside the given range, because skssqq must be
     * on or after the start and skssqz on or before the end. They load as full business objects
     * carrying only the listed fields.
     */
    public static DynamicObject[] queryMutliMainTableData(String templatetype, Long orgId, Date skssqq, Date skssqz, QFilter qFilter) {
        QFilter filter = (new QFilter("templatetype", "=", templatetype)).and("org", "=", orgId)
                .and("skssqq", ">=", skssqq).and("skssqz", "<=", skssqz);
        if (ObjectUtils.isNotEmpty(qFilter)) {
            filter.and(qFilter);
        }
        return BusinessDataServiceHelper.load(MultiTableEnum.TSD001.getDeclareMainTable(), "id,skssqq,skssqz,billno,billstatus", new QFilter[] { filter });
    }

    /**
     * Builds entryid → (item value → amount value) from dynamic rows, where each row holds one
     * cell ending with bbxmEndNumber and one ending with amountEndNumber. For example, entryid 7
     * with an item cell valued "1001" and an amount cell valued "50.00" in the same dynrowno and
     * index gives {"7": {"1001": "50.00"}}.
     */
    public static Map<String, Map<String, String>> queryMultiDetailDynCellValue(List<Long> mainIdList, List<String> dynrownoList, String bbxmEndNumber, String amountEndNumber, List<Long> fetchitemList) {
        Map<String, Map<String, String>> resultMap = new HashMap<>(8);

        QFilter entryidQ = new QFilter("entryid", "in", mainIdList);
        QFilter dynRowNoQ = new QFilter("dynrowno", "in", dynrownoList);
        DataSet rowsData = QueryServiceHelper.queryDataSet("batchQueryCellValue", MultiTableEnum.TSD001.getDeclareDetailTabled(), "index,cellnumber,value,dynrowno,entryid", new QFilter[] { entryidQ , dynRowNoQ }, null);
        // Each side filters its own copy of the query result, so the item cells and the amount
        // cells come from independent data sets.
        DataSet dynrownoDataSet = rowsData.copy().filter((new QFilter("cellnumber", "like", "%" + bbxmEndNumber)).toString());
        DataSet valueDataSet = rowsData.copy().filter((new QFilter("cellnumber", "like", "%" + amountEndNumber)).toString());
        JoinDataSet join = dynrownoDataSet.join(valueDataSet, JoinType.INNER);
        // Joining on dynrowno, index and entryid pairs the item cell with the amount cell of the
        // same row instance in the same declaration. The left columns are renamed to bbcellnumber
        // and bbId so that the right side's value column keeps the name value.
        DataSet rows = join.on("dynrowno", "dynrowno")
                .on("index", "index")
                .on("entryid", "entryid")
                .select(new String[] { "dynrowno", "cellnumber bbcellnumber", "value bbId","entryid" },
                        new String[] { "cellnumber", "value" }).finish();
        while (rows.hasNext()) {
            Row row = rows.next();
            String bbId = row.getString("bbId");
            String entryid = row.getString("entryid");
            String value = row.getString("value");
            // The first row seen for an entryid creates its inner map, and later rows add to it.
            // If the same item value repeats within an entryid, the last amount read wins.
            if (!resultMap.containsKey(entryid)) {
                Map<String, String> map = new HashMap<>(8);
                map.put(bbId, value);
                resultMap.put(entryid, map);
                continue;
            }
            resultMap.get(entryid).put(bbId, value);
        }


        // All four data sets are closed only after the result rows have been fully iterated.
        rowsData.close();
        dynrownoDataSet.close();
        valueDataSet.close();
        rows.close();

        return resultMap;
    }

    /**
     * Matches cell numbers exactly against bbxmList and returns entryid → (cell number → value). A
     * repeated cell number within one entryid keeps the last value read. No matching rows gives an
     * empty map.
     */
    public static Map<String, Map<String, String>> queryMultiDetailFixCellValue(List<Long> mainIdList, List<String> bbxmList) {
        Map<String, Map<String, String>> resultMap = new HashMap<>(8);

        QFilter entryidQ = new QFilter("entryid", "in", mainIdList);
        QFilter fixRowNoQ = new QFilter("cellnumber", "in", bbxmList);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareDetailTabled(), "id,entryid,value,cellnumber", new QFilter[] { entryidQ, fixRowNoQ });
        if (ObjectUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String entryid = dynamicObject.getString("entryid");
                String value = dynamicObject.getString("value");
                String cellnumber = dynamicObject.getString("cellnumber");

                if (resultMap.containsKey(entryid)) {
                    resultMap.get(entryid).put(cellnumber, value);
                } else {
                    Map<String, String> map = new HashMap<>(2);
                    map.put(cellnumber, value);
                    resultMap.put(entryid, map);
                }
            }
        }
        return resultMap;
    }

    /**
     * 查询历史申报表
     */
    public static HashMap<String, List<Map<String, Object>>> queryHistoryDeclare(Long orgId, Long templateId,
                                                                                 Long taxsystemId, Date startDate,
                                                                                 Date endDate) {
        // Looks up one main record by org, template id, period end and tax system, adding the
        // period start only when it is non-null. Without a match the method returns an empty map.
        // With a match it returns dynrowno → one map per index of that row's cells.
        HashMap<String, List<Map<String, Object>>> historyDeclare = new HashMap<>(8);
        QFilter declareMainFilter = new QFilter("org", "=", orgId).and(new QFilter("templateid", "=", templateId)).and(new QFilter("skssqz", "=", endDate)).and(new QFilter("taxsystem", "=", taxsystemId));
        if (startDate != null) {
            declareMainFilter.and(new QFilter("skssqq", "=", startDate));
        }
        DynamicObject preMain = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id", new QFilter[] { declareMainFilter });
        if(preMain != null){
            // Both conditions are needed to drop fixed cells, whose dynrowno may be null or empty.
            QFilter qFilter = new QFilter("entryid", "=", preMain.get("id")).and(new QFilter("dynrowno","is not null",null)).and(new QFilter("dynrowno","!=",""));
            DynamicObject[] expenses = BusinessDataServiceHelper.load("tpo_declare_detail_tsd","id,entryid,cellnumber,row,column,dynrowno,index,valuetype,value,version", new QFilter[]{qFilter});
            // Groups the detail cells by dynrowno; each group is then copied sorted by index into
            // a LinkedHashMap.
            Map<String, List<DynamicObject>> groupRows = Arrays.stream(expenses).collect(Collectors.groupingBy(expense -> expense.getString("dynrowno")));
            Map<String, List<DynamicObject>> sortedGroupRows = new LinkedHashMap<>(16);
            for (Map.Entry<String, List<DynamicObject>> entry : groupRows.entrySet()) {
                sortedGroupRows.put(entry.getKey(), entry.getValue().stream().sorted(Comparator.comparingLong(o1 -> o1.getLong("index"))).collect(Collectors.toList()));
            }
            for (Map.Entry<String,List<DynamicObject>> linkRowEntry : sortedGroupRows.entrySet()) {
                List<DynamicObject> rowList = linkRowEntry.getValue();
                // Within one dynrowno, cells sharing an index form one row, and each such row
                // becomes one map in the list.
                Map<Long, List<DynamicObject>> groupRowList = rowList.stream().collect(Collectors.groupingBy(expense -> expense.getLong("index")));
                List<Map<String, Object>> list = new ArrayList<>(16);
                for (Map.Entry<Long, List<DynamicObject>> entry : groupRowList.entrySet()) {
                    Map<String, Object> rowMap = new HashMap<>(8);
                    for (DynamicObject object : entry.getValue()) {
                        String cellNumber = object.getString("cellnumber");
                        // The cell number must have at least three '#'-separated parts, or
                        // split[2] throws. The key keeps the first and third parts and drops the
                        // middle one, so "A#3#B" becomes "A#B". This makes keys of different row
                        // instances line up.
                        String[] split = cellNumber.split("#");
                        String cellKey = split[0] + "#" + split[2];
                        Object value = object.get("value");
                        // If two cells in the same row reduce to the same key, the later one
                        // overwrites the earlier.
                        rowMap.put(cellKey,value);

                    }
                    list.add(rowMap);
                }
                historyDeclare.put(linkRowEntry.getKey(),list);
            }
        }
        // Logs the query parameters together with the whole result serialized as JSON.
        logger.info("组织：{},模板id{},税收制度:{}, 时间:{} - {},获取相关历史报表数据：{}",orgId,templateId,taxsystemId,
                startDate,endDate, JsonUtil.toJson(historyDeclare));
        return historyDeclare;
    }

    /**
     * Builds the same dynrowno → list-of-row-maps structure as queryHistoryDeclare, but starts
     * from a known entryid such as one returned by queryDraftId and skips the main-record lookup.
     * An id with no dynamic-row cells yields an empty map. Only the id is logged.
     */
    public static HashMap<String, List<Map<String, Object>>> queryHistoryDeclareByDraftId(Long entryid) {
        HashMap<String, List<Map<String, Object>>> historyDeclare = new HashMap<>(8);
        QFilter qFilter = new QFilter("entryid", "=", entryid).and(new QFilter("dynrowno","is not null",null)).and(new QFilter("dynrowno","!=",""));
        DynamicObject[] expenses = BusinessDataServiceHelper.load("tpo_declare_detail_tsd","id,entryid,cellnumber,row,column,dynrowno,index,valuetype,value,version", new QFilter[]{qFilter});
        Map<String, List<DynamicObject>> groupRows = Arrays.stream(expenses).collect(Collectors.groupingBy(expense -> expense.getString("dynrowno")));
        Map<String, List<DynamicObject>> sortedGroupRows = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> entry : groupRows.entrySet()) {
            sortedGroupRows.put(entry.getKey(), entry.getValue().stream().sorted(Comparator.comparingLong(o1 -> o1.getLong("index"))).collect(Collectors.toList()));
        }
        for (Map.Entry<String,List<DynamicObject>> linkRowEntry : sortedGroupRows.entrySet()) {
            List<DynamicObject> rowList = linkRowEntry.getValue();
            Map<Long, List<DynamicObject>> groupRowList = rowList.stream().collect(Collectors.groupingBy(expense -> expense.getLong("index")));
            List<Map<String, Object>> list = new ArrayList<>(16);
            for (Map.Entry<Long, List<DynamicObject>> entry : groupRowList.entrySet()) {
                Map<String, Object> rowMap = new HashMap<>(8);
                for (DynamicObject object : entry.getValue()) {
                    String cellNumber = object.getString("cellnumber");
                    String[] split = cellNumber.split("#");
                    String cellKey = split[0] + "#" + split[2];
                    Object value = object.get("value");
                    rowMap.put(cellKey,value);

                }
                list.add(rowMap);
            }
            historyDeclare.put(linkRowEntry.getKey(),list);
        }
        logger.info("底稿id：{}",entryid);
        return historyDeclare;

    }
}
