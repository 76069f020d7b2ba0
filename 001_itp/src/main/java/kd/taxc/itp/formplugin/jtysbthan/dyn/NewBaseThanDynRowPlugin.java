/*
 * Builds the dynamic rows of a yearly comparison form for one business type. It reads declared
 * cell values for the type's leaf fetch items, numbers them as dynamic rows, then runs the
 * fetch-rule engine and writes its rounded amounts into those rows. query hands off to
 * buildDynMap, which calls queryFetchItemIds, then getAllCellValue (using queryCellValue and
 * handleNotExistDataFetchItem), then calculateRuleAccess, then
 * calculateRuleAccessResultByFetchEntity once per fetch entry. Row maps are keyed as row prefix,
 * row number, '#', column, and the write-back must rebuild the same numbering. The comparison type
 * decides the source declaration and which result columns get filled, and engine cells placed in a
 * row are tagged with their coordinate and saved through addCellData.
 */
package kd.taxc.itp.formplugin.jtysbthan.dyn;

import com.google.common.collect.ImmutableBiMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.itp.business.fetchitem.FetchItemsBussiness;
import kd.taxc.itp.business.jtysbthanrule.ItpJtThanDynCalculateServiceImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public abstract class NewBaseThanDynRowPlugin extends AbstractDynamicListBasePlugin {

    private static final Log logger = LogFactory.getLog(NewBaseThanDynRowPlugin.class);
    /**
     * Maps a fetch-model entry id to the column suffix its results go to, e.g. entryentity results
     * land in "dqsds_yjxcy_cyxm#2#jtysbbd_sds" for row 2 of YWLB0002; the leading '#' is part of
     * the suffix.
     */
    private static Map<String, String> fetchEntryAndReportItemMapping = new HashMap<>(12);

    static {
        //  根据取数明细成员和 报表项目标识映射关系  影响计算赋值位置
        fetchEntryAndReportItemMapping.put("entryentity", "#jtysbbd_sds");
        fetchEntryAndReportItemMapping.put("entryentity1", "#jtysbbd_hjs");
    }

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        AccessProjectBizTypeEnum accessProjectBizType = getAccessProjectBizType();
        return buildDynMap(bussinessParamsVo, accessProjectBizType);
    }

    /**
     * Subclasses pick the business type: its number selects the fetch items, its dynRowNo gives
     * the row key prefix and its reportItemMark names the report item column.
     */
    protected abstract AccessProjectBizTypeEnum getAccessProjectBizType();

    /**
     * Fetch items are chosen by getAccessProjectBizType(), while row keys, cell queries and engine
     * write-back use the passed enum, so both should name the same type.
     */
    public List<Map<String, Object>> buildDynMap(BussinessParamsVo bussinessParamsVo, AccessProjectBizTypeEnum accessProjectBizTypeEnum) {
        // 1. 查询配置取数项 2. 查询单元格数据
        AccessProjectBizTypeEnum accessProjectBizType = getAccessProjectBizType();
        logger.info("AccessProjectBizTypeEnum:{}", accessProjectBizType);
        // The "taxsystem" extend param must be present and numeric, or parsing throws before any
        // query.
        long taxSystem = Long.parseLong(bussinessParamsVo.getExtendParams().get("taxsystem").toString());
        List<String> fetchItemIds = queryFetchItemIds(accessProjectBizType.getNumber(), taxSystem);
        // With no configured leaf fetch items, no cells are read and the rule engine is not run.
        if (CollectionUtils.isEmpty(fetchItemIds)) {
            return new ArrayList<Map<String, Object>>();
        }
        //单元格数据
        Map<String, Map<String, String>> allCellValue = getAllCellValue(bussinessParamsVo, accessProjectBizTypeEnum, fetchItemIds);
        // Row numbers come from the HashMap's iteration order, so the order of rows is not tied to
        // the declaration's own row order.
        List<Map<String, Object>> result = new ArrayList<>(allCellValue.size());
        int index = 1;
        for (Map.Entry<String, Map<String, String>> row : allCellValue.entrySet()) {
            // Cell rows whose report item is not a configured fetch item are dropped without using
            // up a row number, so numbering stays gapless.
            if (!fetchItemIds.contains(row.getKey())) {
                //只返回取数配置
                continue;
            }
            Map<String, Object> rowCellValues = new HashMap<>(row.getValue().size());
            for (Map.Entry<String, String> cellValue : row.getValue().entrySet()) {
                // The prefix is dynRowNo cut before its last "1": "dqsds_yjxcy_cyxm#1" gives
                // "dqsds_yjxcy_cyxm#", so column jtysbbd_jts of the third row becomes
                // "dqsds_yjxcy_cyxm#3#jtysbbd_jts".
                rowCellValues.put(accessProjectBizTypeEnum.getDynRowNo().substring(0, accessProjectBizTypeEnum.getDynRowNo().lastIndexOf("1")) + index + "#" + cellValue.getKey(), cellValue.getValue());
            }
            result.add(rowCellValues);
            index++;
        }

        // 查询当前模板取数配置
        Long templateId = (Long) bussinessParamsVo.getExtendParams().get("templateId");
        // The same "taxsystem" param is read again; here it is cast, so it must be held as a
        // String.
        Long taxSystemId=Long.parseLong((String)bussinessParamsVo.getExtendParams().get("taxsystem") );
        Long orgId = Long.parseLong( bussinessParamsVo.getOrgId());
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        // Fetch item ids are string forms of longs, converted back for the item lookup.
        List<Long> fids = fetchItemIds.stream().mapToLong(o1->Long.parseLong(o1)).boxed().collect(Collectors.toList());
        DynamicObjectCollection fetchItemByIds = FetchItemsBussiness.getFetchItemByIds(fids);
        if (ObjectUtils.isNotEmpty(fetchItemByIds)) {
            RuleFetchMainDto ruleFetchMainDto = calculateRuleAccess(orgId, templateId,taxSystemId, startDate,endDate,fetchItemByIds);
            if (ObjectUtils.isNotEmpty(ruleFetchMainDto) ){
                // For comparisontype "hjbd" only entryentity1 results are written, for "sdbd" only
                // entryentity results, and for any other value both.
                if (!"hjbd".equalsIgnoreCase (bussinessParamsVo.getExtendParams().get("comparisontype").toString()) ) {
                    // entryentity 的取数结果写入 #jtysbbd_sds
                    if (ObjectUtils.isNotEmpty(fetchEntryAndReportItemMapping) ) {
                        Set<Map.Entry<String, String>> entries = fetchEntryAndReportItemMapping.entrySet();
                        entries.stream().forEach(o1 -> {
                            if ("entryentity".equals( o1.getKey())) {
                                calculateRuleAccessResultByFetchEntity(result,ruleFetchMainDto, accessProjectBizTypeEnum, o1.getKey(), o1.getValue());
                            }});
                    }
                }
                if (!"sdbd".equalsIgnoreCase(bussinessParamsVo.getExtendParams().get("comparisontype").toString()) ) {
                    // entryentity1 的取数结果写入 #jtysbbd_hjs
                    if (ObjectUtils.isNotEmpty(fetchEntryAndReportItemMapping)) {
                        Set<Map.Entry<String, String>> entries = fetchEntryAndReportItemMapping.entrySet();
                        entries.stream().forEach(o1 -> {
                            if ("entryentity1".equals(o1.getKey())) {
                                calculateRuleAccessResultByFetchEntity(result,ruleFetchMainDto, accessProjectBizTypeEnum, o1.getKey(), o1.getValue());
                            }
                        });
                    }
                }
            }
        // Runs only when the engine returned summaries; cards are gathered just for the log line,
        // and addCellData then stores the summaries, including the coordinates set by
        // setReportItem.
        if (ObjectUtils.isNotEmpty(ruleFetchMainDto )&&ruleFetchMainDto .getRuleFetchCellSummaryList().size() > 0){
            RuleFetchServiceImpl ruleFetchService=new RuleFetchServiceImpl();
            List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
            logger.info("ruleFetchCellSummaryList:{}",ruleFetchCellSummaryList.size());
            List<RuleFetchCardDto> ruleFetchCardDtoList =new ArrayList<>(12);
            for (RuleFetchCellSummaryDto ruleFetchCellSummaryDto : ruleFetchCellSummaryList) {
                if (ObjectUtils.isNotEmpty(ruleFetchCellSummaryDto.getRuleFetchCardList()) ){
                    ruleFetchCardDtoList.addAll( ruleFetchCellSummaryDto.getRuleFetchCardList()) ;
                }
            }
            logger.info("ruleFetchCellSummaryDto : {}",JsonUtil.toJson(ruleFetchCardDtoList));
            ruleFetchService.addCellData(ruleFetchMainDto);
            logger.info("ruleFetchCellSummaryList save success");
        }
        }
        return result;

    }

    /**
     * 将取数模型的计算结果按报表项目写入 result 中对应的行
     * 参数含义：fetchEntity-取数模型分录标识; suffix-取数模型结果写入的坐标位置
     */
    public void calculateRuleAccessResultByFetchEntity(List<Map<String, Object>> result,RuleFetchMainDto ruleFetchMainDto, AccessProjectBizTypeEnum accessProjectBizTypeEnum,String fetchEntity,String suffix) {

        // Builds ruleItem id to amount for one fetch entry, with null amounts as zero and others
        // rounded half-up to 2 places (12.345 becomes 12.35); two summaries with the same rule
        // item in one entry make toMap throw IllegalStateException.
        Map<Long, BigDecimal> calculateRuleAccessResult =
                ruleFetchMainDto.getRuleFetchCellSummaryList().stream()
                        .filter(o1 -> fetchEntity.equals(o1.getFetchEntryentity()))
                        .collect(Collectors.toMap(cell -> Long.parseLong(cell.getRuleItem()), cell -> cell.getAmount() == null ? BigDecimal.ZERO : cell.getAmount().setScale(2,RoundingMode.HALF_UP)));
        // Nothing for this entry leaves the rows and summaries unchanged.
        if (ObjectUtils.isEmpty(calculateRuleAccessResult)) {
            return;
        }
        logger.info("得到取数计算结果：{}", JsonUtil.toJson(calculateRuleAccessResult));
        Iterator<Map<String, Object>> iterator = result.iterator();
        int i = 0;
        // Same prefix as in buildDynMap, so row i here addresses the keys built there with index
        // i.
        String bbxPrefix = accessProjectBizTypeEnum.getDynRowNo().substring(0, accessProjectBizTypeEnum.getDynRowNo().lastIndexOf("1"));
        // i is raised before use so it starts at 1, matching the first row number from
        // buildDynMap; this holds only while result keeps its original order.
        while (iterator.hasNext()) {
            i++;
            Map<String, Object> next = iterator.next();
            // The report item is read from the row's "#dqsds_bbxm" cell; a row without it gets id
            // 0 and is written only if the engine returned item 0.
            Long bbxmId = ObjectUtils.isNotEmpty(next.get(bbxPrefix + i + "#dqsds_bbxm")) ? Long.parseLong(next.get(bbxPrefix + i + "#dqsds_bbxm").toString()) : 0L;

            // 该报表项目不写入 entryentity1 的结果
            if (bbxmId == 1779061472333143040L && "entryentity1".equals(fetchEntity)) {continue;}
            // 没有取数结果的不处理
            if(calculateRuleAccessResult.containsKey(bbxmId)){next.put(bbxPrefix + i + suffix, calculateRuleAccessResult.get(bbxmId));
                // Records the written cell's coordinate on the matching summaries so the later
                // save knows where each amount sits.
                setReportItem(next.get(bbxPrefix + i + "#dqsds_bbxm").toString(), bbxPrefix + i + suffix, ruleFetchMainDto,fetchEntity);}
        }
    }

    /**
     * Tags every summary of the given fetch entry whose rule item equals xmId, ignoring case, with
     * the cell coordinate; a null main DTO or summary list makes it a no-op.
     */
    private void setReportItem(String xmId, String coordinate, RuleFetchMainDto fetchMainDto, String fetchEntity) {
        if (fetchMainDto == null) {
            return;
        }
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = fetchMainDto.getRuleFetchCellSummaryList();
        if (ruleFetchCellSummaryList == null) {
            return;
        }
        for (RuleFetchCellSummaryDto summaryDto : ruleFetchCellSummaryList) {
            if (summaryDto.getRuleItem().equalsIgnoreCase(xmId) && fetchEntity.equals(summaryDto.getFetchEntryentity())) {
                summaryDto.setReportItem(coordinate);
            }
        }
    }

    //获取业务类型对应的末级取数项
    public List<String> queryFetchItemIds(String bizTypeNumber, Long taxationSys) {
        // Only enabled leaf fetch items of this tax system and business type number count.
        QFilter queryFilter = new QFilter("enable", "=", Boolean.TRUE)
                .and("taxationsys", "=", taxationSys)
                .and("biztype.number", "=", bizTypeNumber)
                .and("isleaf", "=", Boolean.TRUE);
        DynamicObjectCollection collection = QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[]{queryFilter});
        // Ids are returned as strings because cell values and report item keys are compared as
        // strings.
        return collection.stream().map(row -> row.getString("id")).collect(Collectors.toList());
    }


    //查询单元格数据，并补全没有单元格数据的取数项
    public Map<String, Map<String, String>> getAllCellValue(BussinessParamsVo businessParamsVo, AccessProjectBizTypeEnum accessProjectBizTypeEnum, List<String> fetchItemIds) {
        Map<String, Object> extendParams = businessParamsVo.getExtendParams();
        // "hjbd" reads the current-year declaration, which already has jts and sds columns, so no
        // sds derivation follows.
        if ("hjbd".equalsIgnoreCase(extendParams.get("comparisontype").toString()) ) {
            Map<String, Map<String, String>> cellValues = querySdbdCellValue(businessParamsVo, accessProjectBizTypeEnum);
            // Missing fetch items get zero rows for the report item, jts and sds columns.
            Map<String, Map<String, String>> noneDataValues = handleNotExistDataFetchItem(fetchItemIds, cellValues,
                    accessProjectBizTypeEnum, Stream.of(accessProjectBizTypeEnum.getReportItemMark(), "jtysbbd_jts", "jtysbbd_sds").collect(Collectors.toList()));
            // Default rows exist only for ids absent from cellValues, so putAll adds the read rows
            // without overwriting defaults.
            noneDataValues.putAll(cellValues);
            return noneDataValues;
        }
        // Other comparison types read the previous year-end declaration, whose "dqsds_hj" column
        // becomes jtysbbd_jts.
        long sbbid = Long.parseLong(extendParams.get("preyearendsbbid").toString());
        Map<String, String> columnDimensionMap = new HashMap<>(2);
        columnDimensionMap.put("dqsds_hj", "jtysbbd_jts");
        columnDimensionMap.put("dqsds_bbxm", accessProjectBizTypeEnum.getReportItemMark());
        Map<String, Map<String, String>> cellValues = queryCellValue(sbbid, accessProjectBizTypeEnum, accessProjectBizTypeEnum.getDynRowNo(), columnDimensionMap);
        Map<String, Map<String, String>> noneDataValues = handleNotExistDataFetchItem(fetchItemIds, cellValues,
                accessProjectBizTypeEnum, Stream.of(accessProjectBizTypeEnum.getReportItemMark(), "jtysbbd_jts").collect(Collectors.toList()));
        noneDataValues.putAll(cellValues);
        //thirteenSbbid 对应申报表的单元格数据
        Map<String, Map<String, String>> thirteenDraftCellValues = new HashMap<>(12);
        // The extra declaration is read only for sdsdyjts "2", using the same row code and column
        // mapping.
        if (checkSdsIsFetchDataFromThirteen(extendParams)) {
            long thirteenSbbid = Long.parseLong(extendParams.get("thirteenSbbid").toString());
            thirteenDraftCellValues.putAll(queryCellValue(thirteenSbbid, accessProjectBizTypeEnum, accessProjectBizTypeEnum.getDynRowNo(), columnDimensionMap));
        }
        //为每个取数项设置 jtysbbd_sds，默认补0
        for (Map.Entry<String, Map<String, String>> cellValue : noneDataValues.entrySet()) {
            // Default "0" applies when sdsdyjts is absent or neither "1" nor "2".
            String sdsValue = BigDecimal.ZERO.toString();
            if (checkSdsIsEqualToJts(extendParams)) {
                //取本行 jtysbbd_jts 的值
                sdsValue = cellValue.getValue().get("jtysbbd_jts");
            } else if (checkSdsIsFetchDataFromThirteen(extendParams)) {
                //取 thirteenSbbid 数据中的 jtysbbd_jts
                sdsValue = thirteenDraftCellValues.containsKey(cellValue.getKey())
                        ? thirteenDraftCellValues.get(cellValue.getKey()).get("jtysbbd_jts") : "0.00";
            }
            // Every row, including zero-filled ones, ends up with a jtysbbd_sds value.
            cellValue.getValue().put("jtysbbd_sds", sdsValue);
        }
        return noneDataValues;
    }


    public Map<String, Map<String, String>> querySdbdCellValue(BussinessParamsVo businessParamsVo, AccessProjectBizTypeEnum accessProjectBizTypeEnum) {
        // "curyearsdbdsbbid" must be present and numeric.
        long sbbid = Long.parseLong(businessParamsVo.getExtendParams().get("curyearsdbdsbbid").toString());
        // 单元格列编码
        Map<String, String> columnDimensionMap = new HashMap<>(3);
        columnDimensionMap.put("jtysbbd_jts", "jtysbbd_jts");
        columnDimensionMap.put("jtysbbd_sds", "jtysbbd_sds");
        columnDimensionMap.put(accessProjectBizTypeEnum.getReportItemMark(), accessProjectBizTypeEnum.getReportItemMark());
        // 单元格行编码
        return queryCellValue(sbbid, accessProjectBizTypeEnum, accessProjectBizTypeEnum.getDynRowNo(), columnDimensionMap);
    }

    protected Map<String, Map<String, String>> queryCellValue(Long sbbId, AccessProjectBizTypeEnum accessProjectBizTypeEnum, String dynRowNo, Map<String, String> columnDimensionMap) {
        // Reads every stored cell of the given declaration whose dynamic row code matches, across
        // all row indexes.
        QFilter queryFilter = new QFilter("entryid", "=", sbbId).and("dynrowno", "=", dynRowNo);
        DynamicObjectCollection collection =
                QueryServiceHelper.query("tpo_declare_detail_tsd", "index,cellnumber,value", new QFilter[]{queryFilter});
        Map<String, Map<String, String>> dataMap = new HashMap<>(8);
        collection.stream().forEach(row -> {
            String index = row.getString("index");
            // Cells are grouped per row index before columns are picked, since each row is spread
            // over several records.
            if (!dataMap.containsKey(index)) {
                Map<String, String> map = new HashMap<>(2);
                dataMap.put(index, map);
            }
            //判断当前列是否为需要保留的列
            columnDimensionMap.keySet().stream().filter(columnDimension -> row.getString("cellnumber").endsWith(columnDimension)).findFirst().ifPresent(columnDimension -> {
                // A cell is kept only if its cellnumber ends with a mapped column code, and is
                // stored under the mapped name; other cells leave the row map without that column.
                dataMap.get(index).put(columnDimensionMap.get(columnDimension), row.getString("value"));
            });
        });
        //重新组装以报表项为key的map
        Map<String, Map<String, String>> resultMap = new HashMap<>(dataMap.size());
        dataMap.values().forEach(map -> {
            // Rows are rekeyed by their report item value; a row lacking it is keyed by null, and
            // two rows with the same report item leave only the last one seen.
            resultMap.put(map.get(accessProjectBizTypeEnum.getReportItemMark()), map);
        });
        return resultMap;
    }

    /*
    没有单元格数据的取数项赋值为0
     */
    protected Map<String, Map<String, String>> handleNotExistDataFetchItem(List<String> fetchItemIds, Map<String, Map<String, String>> cellValues, AccessProjectBizTypeEnum accessProjectBizTypeEnum, List<String> columnDimensions) {
        // Returns only the ids with no cell row, so the caller merges it with the read values.
        Map<String, Map<String, String>> result = new HashMap<>(8);
        for (String fetchItemId : fetchItemIds) {
            if (cellValues.containsKey(fetchItemId)) {
                continue;
            }
            Map<String, String> data = new HashMap<>(columnDimensions.size());
            for (String columnDimension : columnDimensions) {
                if (columnDimension.equals(accessProjectBizTypeEnum.getReportItemMark())) {
                    data.put(columnDimension, fetchItemId);
                    continue;
                }
                // Every other column gets "0" (BigDecimal.ZERO's string form).
                data.put(columnDimension, BigDecimal.ZERO.toString());
            }
            result.put(fetchItemId, data);
        }
        return result;
    }

    //sdsdyjts 为 1 时 jtysbbd_sds 取 jtysbbd_jts
    public boolean checkSdsIsEqualToJts(Map<String, Object> extendParams) {
        // A missing key counts as not "1".
        String sdsdyjts = extendParams.containsKey("sdsdyjts") ? extendParams.get("sdsdyjts").toString() : "";
        if ("1".equalsIgnoreCase(sdsdyjts)) {
            return true;
        }
        return false;
    }

    //sdsdyjts 为 2 时 jtysbbd_sds 从 thirteenSbbid 取数
    public boolean checkSdsIsFetchDataFromThirteen(Map<String, Object> extendParams) {
        // A missing key counts as not "2".
        String sdsdyjts = extendParams.containsKey("sdsdyjts") ? extendParams.get("sdsdyjts").toString() : "";
        if ("2".equalsIgnoreCase(sdsdyjts)) {
            return true;
        }
        return false;
    }

    /**
     * 计算取数模型，显示取数结果
     */
    private RuleFetchMainDto calculateRuleAccess(Long orgId, Long templateId, Long taxSystemId, Date startDate,
                                                 Date endDate, DynamicObjectCollection fetchItems) {
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto();
        // An empty item list yields a blank DTO and no engine call.
        if(CollectionUtils.isEmpty(fetchItems)) {
            return ruleFetchMainDto;
        }
        Set<Long> ids=fetchItems.stream().map(m->(m.getLong("id")))
                .collect(Collectors.toSet());
        // Access rules are limited to enabled ones of this tax system covering the given items,
        // and sharing plans to this tax system.
        QFilter accessWhereFilter =new QFilter("taxationsys","=", taxSystemId)
                .and(new QFilter("enable","=", Boolean.TRUE)).and(new QFilter("accessproject","in",ids));
        QFilter sharingPlanWhereFilter =new QFilter("taxationsys","=", taxSystemId) ;
        sharingPlanWhereFilter.and(new QFilter("ruleentity.rule.accessproject","in",ids));
        // The engine range runs from the first day of startDate's year to endDate, with startDate
        // also passed as "originalSkssqq".
        RuleEngineParamDto paramDto =new RuleEngineParamDto(orgId, 3L, DateUtils.getFirstDateOfYear(startDate), endDate, templateId,
                accessWhereFilter,sharingPlanWhereFilter,ImmutableBiMap.of("originalSkssqq",startDate),"sbjtThan");
        try {
            ItpJtThanDynCalculateServiceImpl service = new ItpJtThanDynCalculateServiceImpl();
            List<RuleFetchMainDto> ruleFetchMainDtoList = service.calculateRuleAccess(paramDto);
            // Only the first result is used; an empty list throws inside the try and is logged
            // like any other failure.
            ruleFetchMainDto = ruleFetchMainDtoList.get(0);
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("动态行取数报错:{}",exceptionStackTraceMessage);
            // The error is logged with its full stack trace, then rethrown, so query fails instead
            // of returning partial rows.
            throw e;
        }
        return ruleFetchMainDto;
    }


    /**
     * Each constant holds a business type number, the first-row dynamic row code ending in "1",
     * and the report item column code; YWLB0004 to YWLB0006 share one row code.
     */
    enum AccessProjectBizTypeEnum {
        YWLB0001("YWLB0001", "dqsds_zsxcy_cyxm#1", "dqsds_bbxm"), YWLB0002("YWLB0002", "dqsds_yjxcy_cyxm#1", "dqsds_bbxm"),
        YWLB0003("YWLB0003", "dqsds_jnsejm_xm#1", "dqsds_bbxm"), YWLB0010("YWLB0010", "dqsds_jwsedm_xm#1", "dqsds_bbxm"),
        YWLB0004("YWLB0004", "dqsds_gaaptz_cyxm#1", "dqsds_bbxm"), YWLB0005("YWLB0005", "dqsds_gaaptz_cyxm#1", "dqsds_bbxm"),
        YWLB0006("YWLB0006", "dqsds_gaaptz_cyxm#1", "dqsds_bbxm")
        ;

        private String number;
        private String dynRowNo;
        private String reportItemMark;

        AccessProjectBizTypeEnum(String number, String dynRowNo,String reportItemMark) {
            this.number = number;
            this.dynRowNo = dynRowNo;
            this.reportItemMark = reportItemMark;
        }

        public String getNumber() {
            return number;
        }

        public String getDynRowNo() {
            return dynRowNo;
        }

        public String getReportItemMark() {
            return reportItemMark;
        }

        /**
         * Returns null for an unknown number.
         */
        static public AccessProjectBizTypeEnum getEnumByNumber(String number) {
            for (AccessProjectBizTypeEnum bizTypeEnum : AccessProjectBizTypeEnum.values()) {
                if (bizTypeEnum.getNumber().equals(number)) {
                    return bizTypeEnum;
                }
            }
            return null;
        }
    }
}
