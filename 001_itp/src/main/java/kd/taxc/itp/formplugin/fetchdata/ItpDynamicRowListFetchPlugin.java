/*
 * Fills the dynamic rows of a tax report template with fetched amounts. Both entry points, query
 * and globalDynrowQuery, call batchFetchDynRowListWithCache. That method returns a cached batch
 * for the same cacheId when one exists. Otherwise it loads the fetch items for the tax system,
 * runs the rule engine once for all of them, reads last year-end and same-year prior-period
 * declarations, and builds one row list per dynamic row number in dynRowBizTypeMap. While building
 * rows, setReportItem stamps report-item keys onto the engine's cell summaries, which are saved
 * with addCellData after the batch is cached. getCellValue reads one earlier declaration value by
 * item id.
 */
package kd.taxc.itp.formplugin.fetchdata;

import com.google.common.collect.ImmutableBiMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.refactor.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.tctb.common.util.ObjectUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.itp.business.fetchdata.ItpFetchDataBussiness;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.rule.ItpDraftDynCalculateServiceImpl;

import org.apache.commons.collections.CollectionUtils;

/**
 * 取数
 *
 */

@GlobalDynamicRowPluginFlag
public class ItpDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {

    private static final Log logger = LogFactory.getLog(ItpDynamicRowListFetchPlugin.class);

    /**
     * Keys are the dynamic row numbers this plugin builds, and values are business type numbers.
     * The values filter fetch items per row here and in the query in getFetchItems, so editing
     * this shared map changes both the rows produced and the items loaded.
     */
    public static Map<String, String> dynRowBizTypeMap = ItpFetchDataBussiness.dynRowBizTypeMap;

    /**
     * The value under this extendParams key must be a String holding a long, because it is cast to
     * String and then parsed.
     */
    public static final String TAX_SYSTEM = "taxsystem";

    /**
     * The value under this extendParams key is cast straight to Long, so it must already be a
     * Long.
     */
    public static final String TEMPLATE_ID = "templateId";

    /**
     * Returns only the rows for the "dynRowNo" extend parameter, yet computes the whole batch;
     * later calls for other rows with the same cacheId are served from the cache.
     */
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Map<String, List<Map<String, Object>>> fetchItemListMap = batchFetchDynRowListWithCache(bussinessParamsVo);
        String dynRowNo = bussinessParamsVo.getExtendParams().get("dynRowNo").toString();
        // An unknown row number, or a batch left empty because parameters were missing, gives an
        // empty list, never null.
        return fetchItemListMap.get(dynRowNo) == null ? new ArrayList<>() : fetchItemListMap.get(dynRowNo);
    }

    /**
     * 查询动态表
     *
     * @param bussinessParamsVo
     * @return
     */
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {

        // Unlike query, returns every dynamic row of the batch, each wrapped with the template id.
        Map<String, List<Map<String, Object>>> fetchItemListMap = batchFetchDynRowListWithCache(bussinessParamsVo);
        //直接获取所有动态行的数据封装返回
        Long templateId = (Long) bussinessParamsVo.getExtendParams().get(TEMPLATE_ID);
        // If a required parameter is missing, the map is empty and so is the returned list.
        return buildGlobalDynRow(templateId, fetchItemListMap);
    }

    /**
     * 构建动态行实体
     *
     * @param templateId
     * @param fetchItemListMap
     * @return
     */
    private List<DynamicRowModel> buildGlobalDynRow(Long templateId, Map<String, List<Map<String, Object>>> fetchItemListMap) {
        // Converts the batch map into DynamicRowModel objects whose cells are all strings, as the
        // global dynamic row API expects.
        List<DynamicRowModel> list = new ArrayList<>(8);
        // A null map gives an empty list rather than an exception.
        if (null == fetchItemListMap) {
            return list;
        }
        // One model per dynamic row number; models follow the map's iteration order, not template
        // order.
        for (Map.Entry<String, List<Map<String, Object>>> entry : fetchItemListMap.entrySet()) {
            DynamicRowModel dynamicRowModel = new DynamicRowModel();
            dynamicRowModel.setTemplateId(templateId);
            dynamicRowModel.setDynRowNo(entry.getKey());
            List<Map<String, String>> rowList = new ArrayList<>(8);
            // 值转换为字符串
            entry.getValue().stream()
                    .forEach(row -> rowList.add(new HashMap<String, String>() {
                        {
                            // Runs inside the instance initializer of an anonymous HashMap
                            // subclass, so each row is copied into a new map as it is built.
                            for (Map.Entry<String, Object> rowEntry : row.entrySet()) {
                                // Cell values such as BigDecimal amounts and Long item ids are
                                // turned into strings by ObjectUtils.getStringByType.
                                put(rowEntry.getKey(), ObjectUtils.getStringByType(rowEntry.getValue()));
                            }

                        }
                    }));
            dynamicRowModel.setRowList(rowList);
            list.add(dynamicRowModel);
        }
        return list;
    }

    /**
     * 带缓存的取数
     *
     * @param bussinessParamsVo
     * @return
     */
    private Map<String, List<Map<String, Object>>> batchFetchDynRowListWithCache(BussinessParamsVo bussinessParamsVo) {
        // Starts empty, so early returns and rows with no items still yield a map rather than
        // null.
        Map<String, List<Map<String, Object>>> result = new HashMap<>(8);
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();

        // Any missing date, template id, tax system or org returns the empty map at once, with no
        // cache use, no engine run and no save.
        if (bussinessParamsVo.getStartDate() == null
                || bussinessParamsVo.getEndDate() == null
                || extendParams.get(TEMPLATE_ID) == null
                || extendParams.get(TAX_SYSTEM) == null
                || bussinessParamsVo.getOrgId() == null) {
            return result;
        }
        // Ids are parsed before the lock, so bad values fail before any cache lookup.
        Long templateId = (Long) extendParams.get(TEMPLATE_ID);
        //业务数据参数准备
        Long taxSystemId = Long.parseLong((String) extendParams.get(TAX_SYSTEM));
        Long orgId = Long.parseLong(bussinessParamsVo.getOrgId());
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        // A missing or empty previous year-end declaration id becomes -1 and is still passed to
        // queryHistoryDeclareByDraftId; preperiodsbbid below follows the same rule.
        Long preyearendsbbid = org.apache.commons.lang3.ObjectUtils.isEmpty(extendParams.get("preyearendsbbid")) ? -1L : Long.parseLong(extendParams.get("preyearendsbbid").toString());
        Long preperiodsbbid = org.apache.commons.lang3.ObjectUtils.isEmpty(extendParams.get("preperiodsbbid")) ? -1L : Long.parseLong(extendParams.get("preperiodsbbid").toString());
        //获取缓存ID，自定义取数由于会缓存所有动态行数据，当取数刷新后此缓存有效性担忧则引入缓存ID进行缓存所有动态行数据缓存，避免频繁调用自定义取数服务
        String cacheId = bussinessParamsVo.getExtendParams().get("cacheId") == null ? UUID.randomUUID() : bussinessParamsVo.getExtendParams().get("cacheId").toString();
        // Lookup and fill of the cache share one lock on this instance, so two calls through the
        // same instance with the same cacheId run the engine once. Without a cacheId a random one
        // is made, so the lookup misses and the batch is always rebuilt.
        synchronized (this) {
            //从缓存中获取所有动态运算结果，仅在同一个动态行未进行刷新时有效，取数刷新时结果变更，cacheId刷新
            Map<String, List<Map<String, Object>>> cacheResult = (Map) CacheUtils.get(cacheId);
            // A hit returns the cached map object itself and skips the engine run and the save of
            // cell data.
            if (cacheResult != null) {
                // Callers share this map with the cache, so changes they make to it are seen by
                // later hits.
                return cacheResult;
            }
            logger.info("当期动态行取数参数[组织：{},模板id:{},税收制度:{}, 时间:{} - {}]", orgId, templateId, taxSystemId, startDate, endDate);
            //历史申报
            HashMap<String, List<Map<String, Object>>> preYearEndDeclare = ItpMultiDataQueryBussiness.queryHistoryDeclareByDraftId(preyearendsbbid);
            HashMap<String, List<Map<String, Object>>> prePeriodDeclareInSameYear = ItpMultiDataQueryBussiness.queryHistoryDeclareByDraftId(preperiodsbbid);
            //按照税收制度获取可用结果项
            DynamicObjectCollection fetchItems = getFetchItems(taxSystemId);
            //根据分享计划计算结果
            RuleFetchMainDto ruleFetchMainDto = calculateRuleAccess(orgId, templateId, taxSystemId, startDate, endDate, fetchItems);
            //分享计划取数的结果项结果
            Map<Long, BigDecimal> calculateRuleAccessResult = ruleFetchMainDto.getRuleFetchCellSummaryList().stream().collect(Collectors.toMap(cell -> Long.parseLong(cell.getRuleItem()),
                    cell -> cell.getAmount() == null ? BigDecimal.ZERO : cell.getAmount().setScale(2, RoundingMode.HALF_UP)));
            // Each engine amount is keyed by the rule item parsed as a long. It is rounded to 2
            // places HALF_UP, so 12.345 becomes 12.35, and a null amount counts as zero.
            // Collectors.toMap throws IllegalStateException if two summaries share a rule item.
            logger.info("得到取数计算结果：{}", JsonUtil.toJson(calculateRuleAccessResult));
            //按照不同动态行进行取数
            for (Map.Entry<String, String> entry : dynRowBizTypeMap.entrySet()) {
                //动态行标识
                final String dynRowNo = entry.getKey();
                //取数项
                List<DynamicObject> fetchItemsByBizType = fetchItems.stream().filter(m -> {
                    // Items are matched to the row by business type number, ignoring case, and
                    // keep the number order from getFetchItems.
                    return dynRowBizTypeMap.get(dynRowNo).equalsIgnoreCase(m.getString("biztype.number"));
                }).collect(Collectors.toList());
                //判断取数动态行是否是含会审取数动态行，此动态行要同时兼容集团和非集团科目属性，增加YWLB0004（集团）
                if ("dqsds_gaaptz_cyxm#1".equals(entry.getKey())) {
                    //获取业务类型属于会审的取数项目
                    List<DynamicObject> specialFetchItemsByBizType = fetchItems.stream().filter(m -> {
                        // Business type YWLB0004 items are collected only for row
                        // "dqsds_gaaptz_cyxm#1".
                        return m.getString("biztype.number").equalsIgnoreCase("YWLB0004");
                    }).collect(Collectors.toList());
                    // The YWLB0004 items are appended after the row's own items, so they take the
                    // last positions and the last report-item indexes.
                    if (fetchItemsByBizType != null) {
                        //若取数项目不为空，则添加会审取数项目数据
                        fetchItemsByBizType.addAll(specialFetchItemsByBizType);
                    } else {
                        //若取数项目为空，则将会审集团业务类型取数项目赋值给取数项目
                        fetchItemsByBizType = specialFetchItemsByBizType;
                    }
                }
                // A row with no items is still stored, as an empty list, so consumers find every
                // row key.
                if (CollectionUtils.isEmpty(fetchItemsByBizType)) {
                    result.put(dynRowNo, new ArrayList<>());
                    logger.info("获取{}动态行标识所有相关取数项目条数：{}", dynRowNo, 0);
                    continue;
                }
                // Builds the row's lines. This also sets report items on ruleFetchMainDto, and the
                // save below depends on that.
                List<Map<String, Object>> mapList = getDynListMapByDynRowNo(dynRowNo, fetchItemsByBizType, ruleFetchMainDto,
                        calculateRuleAccessResult, preYearEndDeclare, prePeriodDeclareInSameYear, bussinessParamsVo);
                // Row lists are stored under the full row number, including its "#1" suffix.
                result.put(dynRowNo, mapList);
            }
            // 动态行放入缓存
            CacheUtils.put(cacheId, result);
            // Saving runs after every row is built, so each cell summary already carries the
            // report item set by setReportItem.
            logger.info("获取所有动态行计算结果：{}", JsonUtil.toJson(result));
            // Cell data is saved only when the engine returned summaries, and only on a cache
            // miss.
            if (ruleFetchMainDto.getRuleFetchCellSummaryList().size() > 0) {
                RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
                List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
                logger.info("ruleFetchCellSummaryList:{}", ruleFetchCellSummaryList.size());
                // The cards are gathered only for the log line below; addCellData receives the
                // whole ruleFetchMainDto.
                List<RuleFetchCardDto> ruleFetchCardDtoList = new ArrayList<>(12);
                for (RuleFetchCellSummaryDto ruleFetchCellSummaryDto : ruleFetchCellSummaryList) {
                    if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(ruleFetchCellSummaryDto.getRuleFetchCardList())) {
                        ruleFetchCardDtoList.addAll(ruleFetchCellSummaryDto.getRuleFetchCardList());
                    }
                }
                logger.info("ruleFetchCellSummaryDto : {}", JsonUtil.toJson(ruleFetchCardDtoList));
                // Runs inside the lock, so an exception here propagates to the caller although the
                // batch is already cached.
                ruleFetchService.addCellData(ruleFetchMainDto);
                logger.info("ruleFetchCellSummaryList save success");
            }
        }
        return result;

    }

    /**
     * 获得每个动态行计算结果
     * 每个if是一个动态行
     *
     * @param dynRowNo
     * @param fetchItemsByBizType
     * @param ruleFetchMainDto
     * @param calculateRuleAccessResult
     * @param preYearEndDeclare
     * @param prePeriodDeclareInSameYear
     * @param bussinessParamsVo
     * @return
     */
    private List<Map<String, Object>> getDynListMapByDynRowNo(String dynRowNo, List<DynamicObject> fetchItemsByBizType, RuleFetchMainDto ruleFetchMainDto, Map<Long, BigDecimal> calculateRuleAccessResult, HashMap<String, List<Map<String, Object>>> preYearEndDeclare, HashMap<String, List<Map<String, Object>>> prePeriodDeclareInSameYear, BussinessParamsVo bussinessParamsVo) {
        // Builds one line per fetch item in list order. Each branch fills the columns of one
        // family of row numbers from the current amount and from earlier declarations.
        List<Map<String, Object>> mapList = new ArrayList<>(16);
        for (DynamicObject fetchItem : fetchItemsByBizType) {
            // The item id is the key into the engine results and the value matched in earlier
            // declaration lines.
            Long xmId = fetchItem.getLong("id");
            //取当期
            BigDecimal zdqsAmount = calculateRuleAccessResult.get(xmId) == null ? BigDecimal.ZERO : calculateRuleAccessResult.get(xmId);
            // Column keys take the form "prefix#field", matching how earlier declarations are
            // keyed.
            HashMap<String, Object> map = new HashMap<>(8);
            // The row number without its suffix; for example "zcycgl_yjxcy_cyxm#1" gives the
            // prefix "zcycgl_yjxcy_cyxm".
            String prefix = dynRowNo.split("#")[0];
            if (dynRowNo.startsWith("zcycgl_")) {
                // setReportItem runs before this line is added, so mapList.size() + 1 is the
                // 1-based position this line will take.
                map.put(prefix + "#zcycgl_bbxm", xmId);
                map.put(prefix + "#zcycgl_bnbd_zdqs", zdqsAmount);
                //设置表内数据
                setReportItem(xmId, mapList, prefix, "zcycgl_bnbd_zdqs", ruleFetchMainDto);
                //取上年全年结余数（上年年末数）
                BigDecimal snqnjts = getCellValue(xmId, preYearEndDeclare.get(dynRowNo), prefix + "#zcycgl_bbxm", prefix + "#zcycgl_bnbd_hj");
                map.put(prefix + "#zcycgl_snqnjts", snqnjts);
                // For the GAAP row of this family, the opening balance adjustment and total start
                // at zero rather than being read from earlier declarations.
                if ("zcycgl_gaap_yjxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                    map.put(prefix + "#zcycgl_ncye_tz", BigDecimal.ZERO);
                    map.put(prefix + "#zcycgl_ncye_hjje", BigDecimal.ZERO);
                } else if ("zcycgl_yjxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                    // The non-GAAP row of this family zeroes the prior year-end balance and the
                    // adjustment instead.
                    map.put(prefix + "#zcycgl_ncye_snmye", BigDecimal.ZERO);
                    map.put(prefix + "#zcycgl_ncye_tz", BigDecimal.ZERO);
                } else if ("zcycgl_gaap_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo) || "zcycgl_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                    //取上年申报 调整后上年末余额
                    BigDecimal ncyeSnmye = getCellValue(xmId, preYearEndDeclare.get(dynRowNo), prefix + "#zcycgl_bbxm", prefix + "#zcycgl_qmye");
                    // The two rows of this family take last year's closing balance "zcycgl_qmye"
                    // as the opening balance.
                    map.put(prefix + "#zcycgl_ncye_snmye", ncyeSnmye);
                    //取同年上期申报的年初余额调整
                    BigDecimal ncyeTz = getCellValue(xmId, prePeriodDeclareInSameYear.get(dynRowNo), prefix + "#zcycgl_bbxm", prefix + "#zcycgl_ncye_tz");
                    // The opening adjustment is read from the earlier declaration of the same
                    // year, not from last year's.
                    map.put(prefix + "#zcycgl_ncye_tz", ncyeTz);
                    // These stay zero unless one of the two row numbers below matches.
                    BigDecimal dysds_qmye = BigDecimal.ZERO;
                    BigDecimal dysds_snqnjit = BigDecimal.ZERO;
                    if ("zcycgl_gaap_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                        //取上年申报 调整后上年末余额
                        dysds_qmye = getCellValue(xmId, preYearEndDeclare.get("dysds_gaapzsxcy_sh_xm#1"), "dysds_gaapzsxcy_sh_xm#" + "dysds_bbxm", "dysds_gaapzsxcy_sh_xm#" + "dysds_qmye");
                        // Reads the same item from a different dynamic row of last year's
                        // declaration, whose keys use the "dysds_" field names.
                        dysds_snqnjit = getCellValue(xmId, preYearEndDeclare.get("dysds_gaapzsxcy_sh_xm#1"), "dysds_gaapzsxcy_sh_xm#" + "dysds_bbxm", "dysds_gaapzsxcy_sh_xm#" + "dysds_bnbd_hj");
                    } else if ("zcycgl_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                        // The non-GAAP row reads the same two columns from its own counterpart
                        // row.
                        dysds_qmye = getCellValue(xmId, preYearEndDeclare.get("dysds_zsxcy_sh_xm#1"), "dysds_zsxcy_sh_xm#" + "dysds_bbxm", "dysds_zsxcy_sh_xm#dysds_qmye");
                        dysds_snqnjit = getCellValue(xmId, preYearEndDeclare.get("dysds_zsxcy_sh_xm#1"), "dysds_zsxcy_sh_xm#" + "dysds_bbxm", "dysds_zsxcy_sh_xm#dysds_bnbd_hj");
                    }
                    //上年年末余额
                    map.put(prefix + "#zcycgl_dysds_snnmye", dysds_qmye);
                    //上年全年结余数
                    map.put(prefix + "#dysds_snqnjit", dysds_snqnjit);

                    // Same lookup as above, but against the second pair of rows from last year's
                    // declaration.
                    BigDecimal dysdswqr_qmye = BigDecimal.ZERO;
                    BigDecimal dysdswqr_snqnjit = BigDecimal.ZERO;
                    if ("zcycgl_gaap_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                        //取上年申报 调整后上年末余额
                        dysdswqr_qmye = getCellValue(xmId, preYearEndDeclare.get("dqsdswqr_gaapzsxcy_sh_xm#1"), "dqsdswqr_gaapzsxcy_sh_xm#" + "dysds_bbxm", "dqsdswqr_gaapzsxcy_sh_xm#" + "dysds_qmye");
                        dysdswqr_snqnjit = getCellValue(xmId, preYearEndDeclare.get("dqsdswqr_gaapzsxcy_sh_xm#1"), "dqsdswqr_gaapzsxcy_sh_xm#" + "dysds_bbxm", "dqsdswqr_gaapzsxcy_sh_xm#" + "dysds_bnbd_hj");
                    } else if ("zcycgl_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                        dysdswqr_qmye = getCellValue(xmId, preYearEndDeclare.get("dysdswqr_zsxcy_sh_xm#1"), "dysdswqr_zsxcy_sh_xm#" + "dysds_bbxm", "dysdswqr_zsxcy_sh_xm#dysds_qmye");
                        dysdswqr_snqnjit = getCellValue(xmId, preYearEndDeclare.get("dysdswqr_zsxcy_sh_xm#1"), "dysdswqr_zsxcy_sh_xm#" + "dysds_bbxm", "dysdswqr_zsxcy_sh_xm#dysds_bnbd_hj");
                    }

                    // Stored under different column names than the first pair, so both pairs sit
                    // on the same line.
                    map.put(prefix + "#zcycgl_dysdswqr_snnmye", dysdswqr_qmye);
                    map.put(prefix + "#dysdswqr_snqnjit", dysdswqr_snqnjit);
                }
                //取同年上期申报的本年变动调整
                BigDecimal bnbdTz = getCellValue(xmId, prePeriodDeclareInSameYear.get(dynRowNo), prefix + "#zcycgl_bbxm", prefix + "#zcycgl_bnbd_tz");
                // Every row of the zcycgl family carries this year's change adjustment from the
                // earlier declaration of the same year.
                map.put(prefix + "#zcycgl_bnbd_tz", bnbdTz);
            } else if ("dqsds_jnsejm_xm#1".equals(dynRowNo) || "dqsds_jwsedm_xm#1".equals(dynRowNo)) {
                // These two rows use the "dqsds_" columns; the prior balance comes from last
                // year's "dqsds_hj" column.
                map.put(prefix + "#dqsds_bbxm", xmId);
                map.put(prefix + "#dqsds_bndb_zdqs", zdqsAmount);
                //设置表内数据
                setReportItem(xmId, mapList, prefix, "dqsds_bndb_zdqs", ruleFetchMainDto);
                //取上年全年结余数（上年年末数）
                BigDecimal snqnjts = getCellValue(xmId, preYearEndDeclare.get(dynRowNo), prefix + "#dqsds_bbxm", prefix + "#dqsds_hj");
                map.put(prefix + "#dqsds_snqnjts", snqnjts);
                //取同年上期申报的本年变动调整
                BigDecimal bnbdTz = getCellValue(xmId, prePeriodDeclareInSameYear.get(dynRowNo), prefix + "#dqsds_bbxm", prefix + "#dqsds_bndb_tz");
                map.put(prefix + "#dqsds_bndb_tz", bnbdTz);
            } else if (dynRowNo.startsWith("sjjs_")) {
                // Rows of the sjjs family carry only the item, the current amount and, for some
                // rows, a sequence label.
                map.put(prefix + "#sjjs_xm", xmId);
                map.put(prefix + "#sjjs_je", zdqsAmount);
                //设置表内数据
                setReportItem(xmId, mapList, prefix, "sjjs_je", ruleFetchMainDto);
                //序号
                if ("sjjs_dqsdsfy_zmtzxm#1".equals(dynRowNo) || "sjjs_dysdsfy_zmtzxm#1".equals(dynRowNo)) {
                    // The label is "3." plus the 1-based line position; the third item gives
                    // mapList.size() of 2 and so "3.3".
                    map.put(prefix + "#sjjs_seq", "3." + (mapList.size() + 1));
                } else if ("sjjs_yjhyjsds_zmtzxm#1".equals(dynRowNo)) {
                    // Same scheme under "4."; other sjjs rows get no sequence label.
                    map.put(prefix + "#sjjs_seq", "4." + (mapList.size() + 1));
                }
            }

            mapList.add(map);
        }
        return mapList;
    }

    /**
     * 获得取数项目 通过业务类型
     *
     * @param taxSystemId 税收制度
     * @return
     */
    private DynamicObjectCollection getFetchItems(Long taxSystemId) {
        // Only items whose business type is a value of dynRowBizTypeMap are loaded.
        Collection<String> values = dynRowBizTypeMap.values();
        //包含无税收制度的取数项目
        QFilter qFilter = new QFilter("taxationsys", "is null", null).or(new QFilter("taxationsys", "=", 0L));
        // Accepts items bound to this tax system and items with no tax system, either null or 0.
        QFilter taxSysFilter = new QFilter("taxationsys", "=", taxSystemId).or(qFilter);
        // Only enabled leaf items are loaded.
        QFilter fetchItemsFilter = new QFilter("isleaf", "=", Boolean.TRUE)
                .and(new QFilter("enable", "=", "1"))
                .and(new QFilter("biztype.number", "in", values))
                .and(taxSysFilter);

        // Sorting by number sets the line order inside every dynamic row, because later filters
        // keep this order.
        DynamicObjectCollection fetchItems = QueryServiceHelper.query("itp_fetchitem"
                , "id,number,name,taxationsys,biztype.number"
                , new QFilter[]{fetchItemsFilter}
                , "number asc");
        logger.info("获取所有相关取数项目条数：{}", CollectionUtils.isEmpty(fetchItems) ? 0 : fetchItems.size());
        return fetchItems;
    }

    /**
     * Runs the rule engine once for all loaded items and returns the first result.
     */
    private RuleFetchMainDto calculateRuleAccess(Long orgId,
                                                 Long templateId,
                                                 Long taxSystemId,
                                                 Date startDate,
                                                 Date endDate,
                                                 DynamicObjectCollection fetchItems) {

        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto();
        // With no items, a new empty RuleFetchMainDto is returned without calling the engine.
        if (CollectionUtils.isEmpty(fetchItems)) {
            return ruleFetchMainDto;
        }

        //取出所有取数项目id
        Set<Long> ids = fetchItems.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        //计算取数公式
        QFilter accessWhereFilter = new QFilter("taxationsys", "=", taxSystemId)
                .and(new QFilter("enable", "=", true))
                .and(new QFilter("accessproject", "in", ids));

        // 取分享计划（按税收制度）
        QFilter sharingPlanWhereFilter = new QFilter("taxationsys", "=", taxSystemId);
        // Sharing plans are limited to those whose rules point at the loaded items under this tax
        // system.
        sharingPlanWhereFilter.and(new QFilter("ruleentity.rule.accessproject", "in", ids));

        // The start date is also passed as an extra parameter under "originalSkssqq".
        RuleEngineParamDto paramDto = new RuleEngineParamDto(orgId, 3L, startDate, endDate, templateId, accessWhereFilter, sharingPlanWhereFilter,
                //特殊参数 用于ITP取数公式
                ImmutableBiMap.of("originalSkssqq", startDate),
                "sjjt");

        try {
            ItpDraftDynCalculateServiceImpl service = new ItpDraftDynCalculateServiceImpl();
            //执行规则引擎
            List<RuleFetchMainDto> ruleFetchMainDtoList = service.calculateRuleAccess(paramDto);
            // Only the first result is used.
            ruleFetchMainDto = ruleFetchMainDtoList.get(0);
        } catch (Exception e) {
            // The full stack trace is logged and the exception is rethrown, so the batch fails and
            // nothing is cached or saved.
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("动态行取数报错:{}", exceptionStackTraceMessage);
            throw e;
        }
        return ruleFetchMainDto;
    }

    /**
     * 根据取数项目id，设置报表项
     *
     * @param xmId
     * @param xmList
     * @param prefix
     * @param suffix
     * @param fetchMainDto
     */
    private void setReportItem(Long xmId, List<Map<String, Object>> xmList, String prefix, String suffix, RuleFetchMainDto fetchMainDto) {

        // Writes the target cell key onto every engine cell summary whose rule item equals the
        // given item id.
        if (fetchMainDto == null) {
            return;
        }

        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = fetchMainDto.getRuleFetchCellSummaryList();

        if (ruleFetchCellSummaryList == null) {
            return;
        }

        for (RuleFetchCellSummaryDto summaryDto : ruleFetchCellSummaryList) {
            // Compares the rule item string to the id as text, ignoring case; every matching
            // summary gets the same key.
            if (summaryDto.getRuleItem().equalsIgnoreCase(xmId.toString())) {
                // For example, prefix "sjjs_x" with two lines already built and suffix "sjjs_je"
                // gives "sjjs_x#3#sjjs_je".
                summaryDto.setReportItem(prefix + "#" + (xmList.size() + 1) + "#" + suffix);
            }
        }
    }

    /**
     * @param mapList 动态行列表
     * @param idKey   项目id字段名称
     * @param numKey  数据key
     * @return
     */
    private BigDecimal getCellValue(Long id, List<Map<String, Object>> mapList, String idKey, String numKey) {
        // A missing declaration row or null id gives zero, which is what callers store when there
        // is no earlier declaration.
        if (CollectionUtils.isEmpty(mapList) || id == null) {
            return BigDecimal.ZERO;
        }
        for (Map<String, Object> map : mapList) {
            // Both sides are compared as strings, so ids stored as Long or as String both match.
            String s = map.get(idKey) == null ? null : map.get(idKey).toString();
            if (id.toString().equalsIgnoreCase(s)) {
                // The first matching line wins. Its value is parsed from its string form, so a
                // non-numeric value throws NumberFormatException.
                BigDecimal retNum = map.get(numKey) == null ? BigDecimal.ZERO : new BigDecimal(map.get(numKey).toString());
                return retNum;
            }
        }
        // Zero when no earlier line holds this item.
        return BigDecimal.ZERO;
    }

}
