/*
 * Computes one adjustment amount from six stored cell values of a record. doAdjust writes that
 * amount into the result map under a fixed cell key, and cancelAdjust instead subtracts it from
 * the value currently shown for that cell. Both go through adjustBqRtaTz, which queries the cells
 * by the record's id and hands them to calculBqRtaTz for a sign-based case choice. The cancel path
 * reads the page cache entry "showData" through getFixrowno and hjbdCancelAdjustKmbksHandle. The
 * static fixRowBizTypeMap links each result cell key to the key its amount is filed under.
 * checkIsNeedAdjust and checkIsNeedCancelAdjust share one rule: they reject an empty record or one
 * whose comparisontype is "sdbd".
 */
package kd.taxc.itp.business.papers.adjust.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

import org.apache.commons.lang3.ObjectUtils;

public class ItpDraftKmbksAdjustServiceImpl extends AbstractItpDraftAdjustService {

    /**
     * Maps each fixed-row cell key written to the result onto the key its amount is stored under
     * in cancelAdjust's map; it holds one entry, so the loops in cancelAdjust and getFixrowno run
     * once.
     */
    private static Map<String,String> fixRowBizTypeMap=new HashMap<>(2);
    static {
        fixRowBizTypeMap.put("zcycgl_kmbss#zcycgl_ncye_tz","dqsds_bnmbks#jtysbbd_rtacyxj");
    }
    @Override
    public void doAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        // The amount is written unrounded, as BigDecimal.toString gives it; only the cancel path
        // rounds to two places.
        BigDecimal rtaTz = adjustBqRtaTz(dynamicObject);
        result.put("zcycgl_kmbss#zcycgl_ncye_tz",rtaTz.toString());
    }

    @Override
    public void cancelAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        IPageCache childrenPagecache = vo.getChildrenPagecache();
        BigDecimal rtaTz = adjustBqRtaTz(dynamicObject);
        // One map per fixRowBizTypeMap entry, each naming its cell key under "bbxmcellkey".
        List<Map<String,String>> fixrowno=getFixrowno(childrenPagecache);
        Map<String,String> fixRowRtaResultMap=new HashMap<>(2);
        fixRowRtaResultMap.put("dqsds_bnmbks#jtysbbd_rtacyxj",ObjectUtils.isNotEmpty(rtaTz)?rtaTz.toString():"0");
        //循环固定行
        fixrowno.stream().forEach(fixrow->{
            String bbxmcellkey = fixrow.get("bbxmcellkey");
            // A row is handled only when its mapped key has a non-blank amount in
            // fixRowRtaResultMap; with the single entry above, that is the row
            // "zcycgl_kmbss#zcycgl_ncye_tz".
            String value=fixRowRtaResultMap.get(fixRowBizTypeMap.get(bbxmcellkey));
            if(StringUtils.isNotBlank(value)){
                hjbdCancelAdjustKmbksHandle(result,vo.getChildrenPagecache(),fixRowRtaResultMap,bbxmcellkey);
            }
        });
    }

    @Override
    public boolean checkIsNeedAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        if (ObjectUtils.isEmpty(dynamicObject)){
            return false;
        }
        // Case-insensitive, so "SDBD" also blocks the adjustment; any other or missing
        // comparisontype allows it.
        if("sdbd".equalsIgnoreCase(dynamicObject.getString("comparisontype"))){
            return false;
        }
        return true;
    }

    @Override
    public boolean checkIsNeedCancelAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        if (ObjectUtils.isEmpty(dynamicObject)){
            return false;
        }
        if("sdbd".equalsIgnoreCase(dynamicObject.getString("comparisontype"))){
            return false;
        }
        return true;
    }

    /**
     * 反算时，对科目表科目：当前显示值减去调整金额，保留两位小数
     */
    private void hjbdCancelAdjustKmbksHandle(Map<String, String> result, IPageCache childPagecache, Map<String, String> fixRowRtaResultMap, String bbxmcellkey) {
        Map<String,String> showAllMap = (Map<String, String>) TreeUtils.getCache(childPagecache, "showData", Map.class);
        // A missing cache or a blank cell counts as 0.00.
        String curValue = (kd.bos.dataentity.utils.ObjectUtils.isEmpty(showAllMap) || StringUtils.isEmpty(showAllMap.get(bbxmcellkey))) ? "0.00" : showAllMap.get(bbxmcellkey);
        String rtavalue = fixRowRtaResultMap.get("dqsds_bnmbks#jtysbbd_rtacyxj");
        // Worked example: shown value 500.00 and amount -130 give 500.00 - (-130) = 630.00.
        BigDecimal resultValue=new BigDecimal(curValue).subtract(new BigDecimal(rtavalue));
        // Rounds half-up to two decimals, so 12.345 is stored as "12.35".
        result.put(bbxmcellkey,resultValue.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
    }

    private List<Map<String,String>> getFixrowno(IPageCache childPagecache) {
        Map<String,String> showAllMap = (Map<String, String>) TreeUtils.getCache(childPagecache, "showData", Map.class);
        List<Map<String,String>> rowList=new ArrayList<>(2);
        Set<Map.Entry<String, String>> entries = fixRowBizTypeMap.entrySet();
        entries.stream().forEach(entry->{
            Map<String,String> fixrowRtaMap=new HashMap<>(2);
            // A missing cache or blank cell is recorded as "0.00".
            String value= (kd.bos.dataentity.utils.ObjectUtils.isEmpty(showAllMap) || StringUtils.isEmpty(showAllMap.get(entry.getKey())))?"0.00":showAllMap.get(entry.getKey());
            fixrowRtaMap.put(entry.getKey(),value);
            fixrowRtaMap.put("bbxmcellkey",entry.getKey());
            rowList.add(fixrowRtaMap);
        });
        return rowList;
    }
    //根据DynamicObject查询相关单元格的值并计算调整金额
    private BigDecimal adjustBqRtaTz(DynamicObject dynamicObject) {
        // 批量获取多个字段的值
        DynamicObjectCollection dynamicObjectCollection = ItpMultiDataQueryBussiness.queryCellvaluesByIdAndCellkeyList(dynamicObject.getLong("id")
                , Arrays.asList("dqsds_bnmbks#jtysbbd_rtacyxj", "dqsds_ynsds#jtysbbd_rtacyxj","dqsds_ynsds#jtysbbd_jts"
                        ,"dqsds_ynsds#jtysbbd_hjs","dqsds_bnmbks#jtysbbd_jts","dqsds_bnmbks#jtysbbd_hjs"));
        // 将结果集设置成map
        Map<String,String> rtaInfoMap=new HashMap<>(2);
        // Each returned row contributes its cellnumber and value, a repeated cellnumber keeping
        // the last value; a cell with no row stays absent and calculBqRtaTz treats it as zero.
        if(ObjectUtils.isNotEmpty(dynamicObjectCollection)){
            for (DynamicObject obj:dynamicObjectCollection){
                rtaInfoMap.put(obj.getString("cellnumber"),obj.getString("value"));
            }
        }
        return calculBqRtaTz(rtaInfoMap);
    }

    /**
     * 根据 dqsds_ynsds#jtysbbd_jts 与 dqsds_ynsds#jtysbbd_hjs 的正负组合计算调整金额
     * @param rtaInfoMap 单元格编码与值的映射，缺失的值按0处理
     * @return 调整金额
     */
    private BigDecimal calculBqRtaTz(Map<String,String> rtaInfoMap) {
        String ynjtysbbd_jts="dqsds_ynsds#jtysbbd_jts";
        String ynjtysbbd_hjs="dqsds_ynsds#jtysbbd_hjs";
        String ynjtysbbd_rtacyxj="dqsds_ynsds#jtysbbd_rtacyxj";
        String mbjtysbbd_rtacyxj="dqsds_bnmbks#jtysbbd_rtacyxj";
        String mbjtysbbd_jts="dqsds_bnmbks#jtysbbd_jts";
        String mbjtysbbd_hjs="dqsds_bnmbks#jtysbbd_hjs";
        // Absent cells become zero; present values must parse as BigDecimal.
        BigDecimal ynjts = rtaInfoMap.get(ynjtysbbd_jts) != null ? new BigDecimal(rtaInfoMap.get(ynjtysbbd_jts)) : BigDecimal.ZERO;
        BigDecimal ynhjs = rtaInfoMap.get(ynjtysbbd_hjs) != null ? new BigDecimal(rtaInfoMap.get(ynjtysbbd_hjs)) : BigDecimal.ZERO;
        BigDecimal ynrtacyxj = rtaInfoMap.get(ynjtysbbd_rtacyxj) != null ? new BigDecimal(rtaInfoMap.get(ynjtysbbd_rtacyxj)) : BigDecimal.ZERO;
        BigDecimal mbrtacyxj = rtaInfoMap.get(mbjtysbbd_rtacyxj) != null ? new BigDecimal(rtaInfoMap.get(mbjtysbbd_rtacyxj)) : BigDecimal.ZERO;
        BigDecimal mbjtysbbdjts = rtaInfoMap.get(mbjtysbbd_jts) != null ? new BigDecimal(rtaInfoMap.get(mbjtysbbd_jts)) : BigDecimal.ZERO;
        BigDecimal mbjtysbbdhjs = rtaInfoMap.get(mbjtysbbd_hjs) != null ? new BigDecimal(rtaInfoMap.get(mbjtysbbd_hjs)) : BigDecimal.ZERO;
        // The branches test the signs of ynjts and ynhjs in order, so zero on both lands in case
        // 1, and cases 3 and 4 only see the other value strictly positive. Examples: ynjts -100,
        // ynhjs 50, mbhjs 30 give -100 - 30 = -130 by case 3; ynjts 20, ynhjs -60, mbjts 40 give
        // 40 - (-60) = 100 by case 4.
        BigDecimal sumkmb=BigDecimal.ZERO;
        //1、jts<=0 && hjs<=0
        if(ynjts.compareTo(BigDecimal.ZERO)<=0 && ynhjs.compareTo(BigDecimal.ZERO)<=0){
            //调整金额：dqsds_ynsds#jtysbbd_rtacyxj*(-1)
            sumkmb= ynrtacyxj.negate();
        }else if(ynjts.compareTo(BigDecimal.ZERO)>=0 && ynhjs.compareTo(BigDecimal.ZERO)>=0){
            //2、jts>=0 && hjs>=0
            //调整金额：dqsds_bnmbks#jtysbbd_rtacyxj*(-1)
            sumkmb= mbrtacyxj.negate();
        }else if(ynjts.compareTo(BigDecimal.ZERO)<0 && ynhjs.compareTo(BigDecimal.ZERO)>=0){
            //3、jts<0 && hjs>=0
            sumkmb = ynjts.subtract(mbjtysbbdhjs);
        }else if(ynjts.compareTo(BigDecimal.ZERO)>=0 && ynhjs.compareTo(BigDecimal.ZERO)<0){
            //4、jts>=0 && hjs<0
            sumkmb = mbjtysbbdjts.subtract(ynhjs);
        }
        return sumkmb;
    }

}
