/*
 * Adjusts the rows of a tax-loss carry-forward table for the period ending vo.getSkssqz() and can
 * restore them again. Rows come from getDynRowList, which renumbers each row's keys by its
 * position from 1. doAdjust uses adjustBqRtaTz to find the prior-year row and write its computed
 * adjustment. When the returned total is negative, adjustLjymbks spreads it over earlier-year rows
 * in list order. cancelAdjust writes back each row's fetched values through doCancelAdjust. The
 * two paths set the summary cell "tax_loss_hj#tax_loss_lapseyear" to "1" and "0" respectively, and
 * both check methods reject an empty record or a comparisontype of "sdbd".
 */
package kd.taxc.itp.business.papers.adjust.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.papers.ItpTaxLossDraftBussiness;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;
import kd.taxc.itp.common.constant.DraftConstant;

import org.apache.commons.lang3.ObjectUtils;

public class ItpDraftTaxLossAdjustServiceImpl extends AbstractItpDraftAdjustService {
    private static Log logger = LogFactory.getLog(ItpDraftTaxLossAdjustServiceImpl.class);

    @Override
    public void doAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        // Rows are rebuilt from the stored draft on each call, so values read from them predate
        // this adjustment; an empty list leaves result untouched.
        List<Map<String, String>> dynRowList = getDynRowList(vo);
        if (ObjectUtils.isEmpty(dynRowList)) {
            return;
        }

        BigDecimal sumkmbks = adjustBqRtaTz(dynRowList, result, vo, dynamicObject);
        logger.info("tax loss dnmb rta : {}", sumkmbks);
        // Only a negative total is spread; a zero or positive total leaves earlier-year rows as
        // fetched, though the prior-year row's tax_loss_qcye_rtahj_tz has already been written.
        if (sumkmbks.compareTo(BigDecimal.ZERO) < 0) {
            // 调整金额为负时，用于补以前年度的亏损
            adjustLjymbks(dynRowList, result, vo, sumkmbks);
        }
        // Set even when adjustBqRtaTz found no prior-year row.
        result.put("tax_loss_hj#tax_loss_lapseyear", "1");
    }

    @Override
    public void cancelAdjust(Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        List<Map<String, String>> dynRowList = getDynRowList(vo);
        if (ObjectUtils.isEmpty(dynRowList)) {
            return;
        }
        logger.info("ItpDraftTaxLossAdjustServiceImpl cancelAdjust dynamicObject id : {}", dynamicObject.getLong("id"));
        // Restores the three cells doAdjust may write on each row (tax_loss_qcye_rtahj_tz,
        // tax_loss_qcye_sksxje, tax_loss_qmye_gnljymbksje) to their fetched values.
        doCancelAdjust(result, dynRowList, dynamicObject);
        logger.info("ItpDraftTaxLossAdjustServiceImpl cancelAdjust success");
        result.put("tax_loss_hj#tax_loss_lapseyear", "0");
    }

    @Override
    public boolean checkIsNeedAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return false;
        }
        // Case-insensitive match on comparisontype, the same rule as the cancel check.
        if ("sdbd".equalsIgnoreCase(dynamicObject.getString("comparisontype"))) {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkIsNeedCancelAdjust(QueryBussinessVo vo, DynamicObject dynamicObject) {
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return false;
        }
        if ("sdbd".equalsIgnoreCase(dynamicObject.getString("comparisontype"))) {
            return false;
        }
        return true;
    }

    /**
     * 取消调增：各行恢复为原值，缺失时填0.00
     */
    private void doCancelAdjust(Map<String, String> result, List<Map<String, String>> dynRowList, DynamicObject dynamicObject) {
        // Keys are rebuilt as prefix + position + suffix, e.g.
        // "tax_loss_jzgl_xm#3#tax_loss_qcye_sksxje" for the third row; this matches getDynRowList,
        // which numbers rows by the same 1-based position.
        String prefix = "tax_loss_jzgl_xm#";
        String LOSS_QCYE_RTAHJ_TZ = "#tax_loss_qcye_rtahj_tz";
        String LOSS_QCYE_SKSXJE = "#tax_loss_qcye_sksxje";
        String LOSS_QMYE_GNLJYMBKSJE = "#tax_loss_qmye_gnljymbksje";
        for (int i = 0; i < dynRowList.size(); i++) {
            Map<String, String> row = dynRowList.get(i);
            // A missing or empty fetched value is restored as "0.00" rather than leaving the
            // adjusted value in place.
            result.put(prefix + (i + 1) + LOSS_QCYE_RTAHJ_TZ, ObjectUtils.isNotEmpty(row.get(prefix + (i + 1) + LOSS_QCYE_RTAHJ_TZ)) ? row.get(prefix + (i + 1) + LOSS_QCYE_RTAHJ_TZ) : "0.00");
            result.put(prefix + (i + 1) + LOSS_QCYE_SKSXJE, ObjectUtils.isNotEmpty(row.get(prefix + (i + 1) + LOSS_QCYE_SKSXJE)) ? row.get(prefix + (i + 1) + LOSS_QCYE_SKSXJE) : "0.00");
            result.put(prefix + (i + 1) + LOSS_QMYE_GNLJYMBKSJE, ObjectUtils.isNotEmpty(row.get(prefix + (i + 1) + LOSS_QMYE_GNLJYMBKSJE)) ? row.get(prefix + (i + 1) + LOSS_QMYE_GNLJYMBKSJE) : "0.00");
        }
    }

    // 计算上一年度行的调整金额，并加上该行的 tax_loss_bqbd_dnmbks
    private BigDecimal adjustBqRtaTz(List<Map<String, String>> dynRowList, Map<String, String> result, QueryBussinessVo vo, DynamicObject dynamicObject) {
        // 批量获取多个字段的值
        DynamicObjectCollection dynamicObjectCollection = ItpMultiDataQueryBussiness.queryCellvaluesByIdAndCellkeyList(dynamicObject.getLong("id")
                , Arrays.asList("dqsds_bnmbks#jtysbbd_rtacyxj", "dqsds_ynsds#jtysbbd_rtacyxj", "dqsds_ynsds#jtysbbd_jts", "dqsds_ynsds#jtysbbd_hjs", "dqsds_bnmbks#jtysbbd_jts"));
        // 将结果集设置成map
        Map<String, String> rtaInfoMap = new HashMap<>(2);
        // Cells with no stored row stay absent and count as zero in calculBqRtaTz.
        if (ObjectUtils.isNotEmpty(dynamicObjectCollection)) {
            for (DynamicObject obj : dynamicObjectCollection) {
                rtaInfoMap.put(obj.getString("cellnumber"), obj.getString("value"));
            }
        }
        BigDecimal sumkmb = BigDecimal.ZERO;
        if (ObjectUtils.isNotEmpty(dynRowList)) {
            // For a period ending in year Y, the row sought is the one whose tax_loss_cropyear is
            // Y - 1.
            int yearOfDate = DateUtils.getYearOfDate(vo.getSkssqz());
            for (Map<String, String> map : dynRowList) {
                String index = map.get("index");
                String tax_loss_cropyear = "tax_loss_jzgl_xm#" + index + "#tax_loss_cropyear";
                String bqbd_dnmbks = "tax_loss_jzgl_xm#" + index + "#tax_loss_bqbd_dnmbks";
                String cropyear = map.get(tax_loss_cropyear);
                // Every row checked before the match needs a numeric tax_loss_cropyear, since
                // Integer.parseInt fails on a missing or non-numeric value; only the first
                // matching row is used.
                if (yearOfDate - 1 == Integer.parseInt(cropyear)) {
                    sumkmb = calculBqRtaTz(cropyear, rtaInfoMap, map);
                    // The row's own amount is written before its tax_loss_bqbd_dnmbks is added, so
                    // the cell holds the calculBqRtaTz value alone while the return is the sum.
                    // Example: amount -80 and dnmbks 30 write -80 and return -50. With no matching
                    // row the return is zero.
                    result.put("tax_loss_jzgl_xm#" + index + "#tax_loss_qcye_rtahj_tz", sumkmb.toString());
                    sumkmb = sumkmb.add(map.containsKey(bqbd_dnmbks) ? new BigDecimal(map.get(bqbd_dnmbks)) : BigDecimal.ZERO);
                    break;
                }
            }
        }
        return sumkmb;
    }

    private BigDecimal calculBqRtaTz(String cropyear, Map<String, String> rtaInfoMap, Map<String, String> preRowDataMap) {
        String ynjtysbbd_jts = "dqsds_ynsds#jtysbbd_jts";
        String ynjtysbbd_hjs = "dqsds_ynsds#jtysbbd_hjs";
        String ynjtysbbd_rtacyxj = "dqsds_ynsds#jtysbbd_rtacyxj";
        String mbjtysbbd_rtacyxj = "dqsds_bnmbks#jtysbbd_rtacyxj";
        String mbjtysbbd_jts = "dqsds_bnmbks#jtysbbd_jts";

        BigDecimal ynjts = rtaInfoMap.get(ynjtysbbd_jts) != null ? new BigDecimal(rtaInfoMap.get(ynjtysbbd_jts)) : BigDecimal.ZERO;
        BigDecimal ynhjs = rtaInfoMap.get(ynjtysbbd_hjs) != null ? new BigDecimal(rtaInfoMap.get(ynjtysbbd_hjs)) : BigDecimal.ZERO;
        BigDecimal ynrtacyxj = rtaInfoMap.get(ynjtysbbd_rtacyxj) != null ? new BigDecimal(rtaInfoMap.get(ynjtysbbd_rtacyxj)) : BigDecimal.ZERO;
        BigDecimal mbrtacyxj = rtaInfoMap.get(mbjtysbbd_rtacyxj) != null ? new BigDecimal(rtaInfoMap.get(mbjtysbbd_rtacyxj)) : BigDecimal.ZERO;
        BigDecimal mbjtysbbdjts = rtaInfoMap.get(mbjtysbbd_jts) != null ? new BigDecimal(rtaInfoMap.get(mbjtysbbd_jts)) : BigDecimal.ZERO;
        // Branches are tested in order on the signs of ynjts and ynhjs. Case 1 compares the two:
        // ynjts -10 above ynhjs -50 gives |ynrtacyxj|, the reverse gives -ynrtacyxj, and equal
        // values give zero. Case 3 only sees ynhjs above zero and returns ynjts - mbrtacyxj. Case
        // 4 only sees ynjts above zero and returns |ynhjs - mbjts|, e.g. ynhjs -60 and mbjts 40
        // give 100.
        BigDecimal sumkmb = BigDecimal.ZERO;
        //1、jts<=0 && hjs<=0
        if (ynjts.compareTo(BigDecimal.ZERO) <= 0 && ynhjs.compareTo(BigDecimal.ZERO) <= 0) {
            if (ynjts.compareTo(ynhjs) > 0) {
                sumkmb = ynrtacyxj.abs();
            } else if (ynjts.compareTo(ynhjs) < 0) {
                sumkmb = ynrtacyxj.negate();
            }
        } else if (ynjts.compareTo(BigDecimal.ZERO) >= 0 && ynhjs.compareTo(BigDecimal.ZERO) >= 0) {
            //2、jts>=0 && hjs>=0
            //调整金额：dqsds_bnmbks#jtysbbd_rtacyxj*(-1)
            sumkmb = mbrtacyxj.negate();
        } else if (ynjts.compareTo(BigDecimal.ZERO) < 0 && ynhjs.compareTo(BigDecimal.ZERO) >= 0) {
            //3、jts<0 && hjs>=0
            sumkmb = ynjts.add(mbrtacyxj.negate());
        } else if (ynjts.compareTo(BigDecimal.ZERO) >= 0 && ynhjs.compareTo(BigDecimal.ZERO) < 0) {
            //4、jts>=0 && hjs<0
            sumkmb = mbjtysbbdjts.negate().add(ynhjs).abs();
        }
        return sumkmb;
    }

    // 用调整金额依次抵减各以前年度行的亏损
    private void adjustLjymbks(List<Map<String, String>> dynRowList, Map<String, String> result, QueryBussinessVo vo, BigDecimal sumkmbks) {
        if (ObjectUtils.isNotEmpty(dynRowList)) {
            // Rows of the current crop year are skipped, and lapse years are compared against the
            // year before it.
            int yearOfDate = DateUtils.getYearOfDate(vo.getSkssqz());

            for (Map<String, String> dynrow : dynRowList) {
                String index = dynrow.get("index");
                String loss_lapseyear = "tax_loss_jzgl_xm#" + index + "#tax_loss_lapseyear";
                String qmye_gnljymbksje = "tax_loss_jzgl_xm#" + index + "#tax_loss_qmye_gnljymbksje";
                String qcye_sksxje = "tax_loss_jzgl_xm#" + index + "#tax_loss_qcye_sksxje";
                String bqbd_dncsks = "tax_loss_jzgl_xm#" + index + "#tax_loss_bqbd_dncsks";
                // Every row reached needs a numeric tax_loss_cropyear for Integer.parseInt.
                if (yearOfDate == Integer.parseInt(dynrow.get("tax_loss_jzgl_xm#" + index + "#tax_loss_cropyear"))) {
                    //当前年度时，不进行补亏处理
                    continue;
                }
                String lapseyear = dynrow.get(loss_lapseyear);
                // A missing, empty or single-space lapse year becomes the sentinel -1, which turns
                // off both lapse-year tests below.
                if(lapseyear == null || " ".equalsIgnoreCase(lapseyear) || "".equalsIgnoreCase(lapseyear)){
                    lapseyear = "-1";
                }

                BigDecimal gnljymbksje = new BigDecimal(ObjectUtils.isNotEmpty(dynrow.get(qmye_gnljymbksje)) ? dynrow.get(qmye_gnljymbksje) : "0.00");
                // 以前年度亏损
                BigDecimal qcyesksxje = new BigDecimal(ObjectUtils.isNotEmpty(dynrow.get(qcye_sksxje)) ? dynrow.get(qcye_sksxje) : "0.00");
                // 本期可补亏损
                BigDecimal dncsks = new BigDecimal(ObjectUtils.isNotEmpty(dynrow.get(bqbd_dncsks)) ? dynrow.get(bqbd_dncsks) : "0.00");

                // A row whose existing offset plus the absolute opening loss already equals
                // tax_loss_bqbd_dncsks is left unchanged.
                if (gnljymbksje.add(qcyesksxje.abs()).compareTo(dncsks) == 0) {
                    continue;
                }

                // Rows with zero or negative dncsks are not written and do not use up any of the
                // amount.
                if (dncsks.compareTo(BigDecimal.ZERO) > 0) {// 大于0 可以继续抵扣亏损额

                    // For a lapse year before the prior year, only the opening cell is set, to
                    // gnljymbksje - dncsks (offset 50 and dncsks 200 give -150). The remaining
                    // amount is not reduced.
                    if (Integer.parseInt(lapseyear) != -1 && Integer.parseInt(lapseyear) < yearOfDate - 1) {
                        result.put(qcye_sksxje, dncsks.subtract(gnljymbksje).negate().toString());
                        continue;
                    }
                    // flag is true when the remainder plus this row's offset and opening loss
                    // exceeds dncsks. The row is then capped at dncsks; otherwise it takes the
                    // whole remainder on top of its existing offset.
                    boolean flag = sumkmbks.abs().add(gnljymbksje).add(qcyesksxje.abs()).subtract(dncsks).compareTo(BigDecimal.ZERO) > 0;
                    BigDecimal lemb = (flag) ? dncsks : sumkmbks.abs().add(gnljymbksje);
                    result.put(qmye_gnljymbksje, lemb.toString());
                    // When the remainder fits on a row whose lapse year is exactly the prior year,
                    // its opening cell becomes lemb - dncsks and no later row is visited.
                    if (!flag && Integer.parseInt(lapseyear) != -1 && Integer.parseInt(lapseyear) == yearOfDate - 1) {
                        result.put(qcye_sksxje, dncsks.subtract(lemb).negate().toString());
                        break;
                    }
                    // Trace with input -300: a row with dncsks 200 and no offset or opening loss
                    // gives flag true and lemb 200, leaving 300 - 200 = 100. A next row with
                    // dncsks 500 and offset 50 gives flag false and lemb 150, leaving 100 - (150 -
                    // 50) = 0. Taking abs each pass lets the negative input and later positive
                    // remainders be handled alike.
                    sumkmbks = sumkmbks.abs().subtract(lemb.subtract(gnljymbksje));
                }
            }
        }
    }

    private List<Map<String, String>> getDynRowList(QueryBussinessVo vo) {
        // "sdsjt_jt", matched case-insensitively, selects DraftConstant.sdsjt_jt_id; any other
        // template type, null included, selects sdsjt_bd_id.
        Long templateId = "sdsjt_jt".equalsIgnoreCase(vo.getTemplatetype()) ? DraftConstant.sdsjt_jt_id : DraftConstant.sdsjt_bd_id;
        Map<String, List<Map<String, Object>>> dynRowList = ItpTaxLossDraftBussiness.buildDynRowList(vo.getOrgId(),
                vo.getTaxsystem(), vo.getSkssqq(), vo.getSkssqz(), templateId);
        List<Map<String, String>> rowList = new ArrayList<>(2);
        if (ObjectUtils.isNotEmpty(dynRowList)) {
            // Only the list under "tax_loss_jzgl_xm#1" is read, and its order fixes each row's
            // position.
            List<Map<String, Object>> mapList = dynRowList.get("tax_loss_jzgl_xm#1");
            for (int i = 0; i < mapList.size(); i++) {
                Map<String, String> mp = new HashMap<>(12);
                // index is the 1-based position as a string, which adjustBqRtaTz and adjustLjymbks
                // use to build cell keys.
                mp.put("index", String.valueOf(i + 1));
                Iterator<Map.Entry<String, Object>> iterator = mapList.get(i).entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> next = iterator.next();
                    // The text after the "tax_loss_jzgl_xm" prefix is kept and the position is put
                    // before it, so a key "tax_loss_jzgl_xm#tax_loss_cropyear" in the second
                    // element becomes "tax_loss_jzgl_xm#2#tax_loss_cropyear".
                    String mapkey = "tax_loss_jzgl_xm#" + (i + 1) + next.getKey().substring("tax_loss_jzgl_xm".length());
                    // Null or empty values are dropped, so lookups elsewhere see them as absent
                    // and fall back to their defaults.
                    if (ObjectUtils.isNotEmpty(next.getValue())) {
                        mp.put(mapkey, next.getValue().toString());
                    }
                }
                rowList.add(mp);
            }
        }
        return rowList;
    }
}
