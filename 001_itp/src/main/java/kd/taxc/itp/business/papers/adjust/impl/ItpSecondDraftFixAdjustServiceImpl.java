/*
 * Carries amounts from dynamic rows of a declaration detail table into three fixed cells of a
 * draft. It adds them when an adjustment is applied and subtracts them when it is cancelled. Both
 * doAdjust and cancelAdjust find rows whose project cell holds one of the mapped values, then swap
 * that cell's project suffix for a column chosen by the comparison type. They read the amounts in
 * that column and write base plus or minus amount into the caller's result map, under the mapped
 * fixed cell key. The base comes from a JSON map in the page cache for doAdjust and from the child
 * page's showData for cancelAdjust, and results are rounded to two places half up.
 */
package kd.taxc.itp.business.papers.adjust.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

public class ItpSecondDraftFixAdjustServiceImpl extends AbstractItpDraftAdjustService {
    private static Log logger = LogFactory.getLog(ItpSecondDraftFixAdjustServiceImpl.class);
    /**
     * Keys are the values searched for in the "#dqsds_bbxm" project cells; values are the
     * fixed-row cell keys written to the result map. getSecondDraftFixRowNeedRtaValue also uses
     * the values to pick which response-data cells it returns.
     */
    private static Map<String,String> dynRowAndSecondDraftFixRowMap = new HashMap<>(3);
    static {
        dynRowAndSecondDraftFixRowMap.put("1544973716989985792","ggxcfjs_jyqndljjzkce#je");
        dynRowAndSecondDraftFixRowMap.put("1544973716101142528","gyxjzzcxekcjs_yqndjzkkcdjze#gyxjzzcxekcjs_je");
        dynRowAndSecondDraftFixRowMap.put("1544973716981946369","zgjyjfjs_yqndjzkce#zgjyjfjs_je");
    }
    @Override
    public void doAdjust(Map<String, String> result, QueryBussinessVo vo,DynamicObject data) {
        //根据entryid查询项目值属于固定映射的当期所得税动态行
        QFilter filter1 = new QFilter("cellnumber", "like", "%#dqsds_bbxm").and("entryid", "=", data.getLong("id"))
                .and("value", "in", dynRowAndSecondDraftFixRowMap.keySet());
        // The filter matches only project cells of this entry whose value is one of the map's
        // keys, so rows with any other project never reach the result.
        DynamicObjectCollection dataCollection = QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareDetailTabled(), "cellnumber,value", new QFilter[]{filter1});
        // The column stays "#jtysbbd_rtacyxj" for any comparison type other than "sdbd" or "hjbd".
        // For "hjbd" it stays there only when vo.getSize() is 2, while cancelAdjust makes the same
        // choice when the size is 1.
        String columnDimension = "#jtysbbd_rtacyxj";
        if ("sdbd".equals(data.getString("comparisontype"))) {
            columnDimension = "#jtysbbd_sjtz";
        }else if ("hjbd".equals(data.getString("comparisontype"))){
            if (vo.getSize() == 2) {
                columnDimension = "#jtysbbd_rtacyxj";
            }else{
                columnDimension = "#jtysbbd_hjtz";
            }
        }
        logger.info("========setSecondDraftFixValueByDynamicRowValue======auditedDeclareThanDraft::key:" +  vo.getSize() + "==========auditedDeclareThanDraft::value:" + data +"===============columnDimension:"+columnDimension);
       // 2. 将查询结果的单元格编号转换为对应列维度的单元格编号
        Map<String, String> cellNumberIdMap = new HashMap<>();
        for (DynamicObject dyn : dataCollection) {
            String cellNumber = dyn.getString("cellnumber");
            // Cutting the "#dqsds_bbxm" suffix keeps the row prefix, so "R#dqsds_bbxm" with column
            // "#jtysbbd_sjtz" becomes "R#jtysbbd_sjtz", the amount cell in the same row. The map
            // remembers which mapped key that row carried so the amount can later be routed to its
            // fixed cell.
            cellNumberIdMap.put(
                    cellNumber.substring(0, cellNumber.length() - "#dqsds_bbxm".length()) + columnDimension,
                    dyn.getString("value")
            );
        }
        // 3. 根据转换后的cellnumber和entryid查询原始数据
        QFilter filter2 = new QFilter("entryid", "=", data.getLong("id"))
                .and("cellnumber", "in", cellNumberIdMap.keySet());
        // If no project cell matched, cellNumberIdMap is empty and this in-filter has no keys, so
        // the loop below writes nothing to result.
        DynamicObjectCollection queryData = QueryServiceHelper.query(
                MultiTableEnum.TSD001.getDeclareDetailTabled(), "cellnumber,value", new QFilter[]{filter2});
        // 4. 遍历动态行并更新result
        Map<String, String> secondDraftFixMapFromDataBase = getSecondDraftFixMapFromDataBase(vo);
        queryData.forEach(p -> {
            String id = cellNumberIdMap.get(p.getString("cellnumber"));
            String cellKey = dynRowAndSecondDraftFixRowMap.get(id);
            // 获取旧值，默认为0
            String oldValueString = secondDraftFixMapFromDataBase.get(cellKey);
            // Missing or empty bases count as zero, but a non-numeric base throws a KDBizException
            // and stops the whole adjustment before later rows are written.
            BigDecimal oldValue = checkStringCovertDecimal(oldValueString) ? new BigDecimal(oldValueString) : BigDecimal.ZERO;
            // 计算新值 = 原值 + 当前值
            String newValue = oldValue.add(new BigDecimal(p.getString("value"))).setScale(2,BigDecimal.ROUND_HALF_UP).toString();
            // 更新到result
            result.put(cellKey, newValue);
        });
    }

    @Override
    public void cancelAdjust(Map<String, String> result, QueryBussinessVo vo,DynamicObject data) {
        //根据entryid查询项目值属于固定映射的当期所得税动态行
        QFilter filter1 = new QFilter("cellnumber", "like", "%#dqsds_bbxm").and("entryid", "=", data.getLong("id"))
                .and("value", "in", dynRowAndSecondDraftFixRowMap.keySet());
        DynamicObjectCollection dataCollection = QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareDetailTabled(), "cellnumber,value", new QFilter[]{filter1});
        String columnDimension = "#jtysbbd_rtacyxj";
        if ("sdbd".equals(data.getString("comparisontype"))) {
            columnDimension = "#jtysbbd_sjtz";
        }else if ("hjbd".equals(data.getString("comparisontype"))){
            if (vo.getSize() == 1) {
                columnDimension = "#jtysbbd_rtacyxj";
            }else{
                columnDimension = "#jtysbbd_hjtz";
            }
        }
        logger.info("========setSecondDraftFixValueByDynamicRowValue======auditedDeclareThanDraft::key:" +  vo.getSize() + "==========auditedDeclareThanDraft::value:" + data +"===============columnDimension:"+columnDimension);
        // 2. 将查询结果的单元格编号转换为对应列维度的单元格编号
        Map<String, String> cellNumberIdMap = new HashMap<>();
        for (DynamicObject dynamicObject : dataCollection) {
            String cellNumber = dynamicObject.getString("cellnumber");
            cellNumberIdMap.put(
                    cellNumber.substring(0, cellNumber.length() - "#dqsds_bbxm".length())+columnDimension,
                    dynamicObject.getString("value")
            );
        }
        // 3. 根据转换后的cellnumber和entryid查询原始数据
        QFilter filter2 = new QFilter("entryid", "=", data.getLong("id"))
                .and("cellnumber", "in", cellNumberIdMap.keySet());
        DynamicObjectCollection queryData = QueryServiceHelper.query(
                MultiTableEnum.TSD001.getDeclareDetailTabled(), "cellnumber,value", new QFilter[]{filter2});
        // 4. 遍历动态行并更新result
        Map<String, String> secondDraftFixMap = getSecondDraftFixRowNeedRtaValue(vo);
        queryData.forEach(p -> {
            String id = cellNumberIdMap.get(p.getString("cellnumber"));
            String cellKey = dynRowAndSecondDraftFixRowMap.get(id);
            // 获取旧值，默认为0
            String oldValueString = secondDraftFixMap.get(cellKey);
            BigDecimal oldValue = checkStringCovertDecimal(oldValueString) ? new BigDecimal(oldValueString) : BigDecimal.ZERO;
            // 计算新值 = 原值 - 当前值
            String newValue = oldValue.subtract(new BigDecimal(p.getString("value"))).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            // 更新到result
            result.put(cellKey, newValue);
        });
    }

    /**
     * 从缓存中取固定行对应的showData值
     * @param vo cacheKey、childrenPageCache、iPageCache
     * @return 固定行单元格编号到值的映射
     */
    private Map<String, String> getSecondDraftFixRowNeedRtaValue(QueryBussinessVo vo) {
        String cacheKey = vo.getCacheKey();
        IPageCache childPagecache = vo.getChildrenPagecache();
        // showData is read from the child page cache, while the response model is read from the
        // main page cache under vo's cache key.
        Map<String,String> showAllMap = (Map<String,String>)TreeUtils.getCache(childPagecache,"showData",Map.class);
        DeclareResponseModel responseModel = TreeUtils.getCache(vo.getiPageCache(),cacheKey,DeclareResponseModel.class);
        Map<String,String> dataMap = responseModel.getData();
        Set<Map.Entry<String, String>> entries = dataMap.entrySet();
        Collection<String> values = dynRowAndSecondDraftFixRowMap.values();
        Map<String,String> fixrowRtaMap = new HashMap<>(3);
        // Only fixed cell keys present in the response model's data appear in the returned map,
        // each with its showData value or "0.00" when showData has nothing for it.
        entries.stream().forEach(entry -> {
            if (values.contains(entry.getKey())) {
                //showData中没有这个key的值时默认取0.00
                String value = StringUtils.isEmpty(showAllMap.get(entry.getKey()))? "0.00":showAllMap.get(entry.getKey());
                fixrowRtaMap.put(entry.getKey(),value);
            }
        });
        return fixrowRtaMap;
    }

    private Map<String, String> getSecondDraftFixMapFromDataBase(QueryBussinessVo vo) {
        Map<String, String> map = new HashMap<>(3);
        // The cached value is a JSON object of fixed cell key to amount text, parsed into the map
        // that doAdjust uses as its bases.
        if(!ObjectUtils.isEmpty(vo.getiPageCache().get("fixValuecache"))){
            map = JSONObject.parseObject(vo.getiPageCache().get("fixValuecache"),Map.class);
        }
        return map;
    }

    //空值返回false，非数值格式抛出异常
    private boolean checkStringCovertDecimal(String value) {
        if(StringUtils.isEmpty(value)){
            return false;
        }
        try{
            new BigDecimal(value);
            return true;
        }catch (NumberFormatException e){

        throw new KDBizException(ResManager.loadKDString("数据类型错误。", "ItpSecondDraftFixAdjustServiceImpl_0", "taxc-itp", new Object[0]));
        }
    }

}
