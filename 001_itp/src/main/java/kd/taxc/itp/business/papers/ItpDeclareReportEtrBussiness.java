/*
 * Finds last year's ETR draft record for an organisation, and derives ratios from report cell
 * values held in a map keyed "area#column". getEtrInfo queries itp_draft_etr with the period
 * shifted back one year. The three ratio methods share one parsing rule: blank or missing cells
 * count as zero. Each ratio divides by a total cell chosen by zt and rounds to four decimals.
 */
package kd.taxc.itp.business.papers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @description:etr数据处理业务函数
 */
public class ItpDeclareReportEtrBussiness {

    /**
     *查询上年度etr数据
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param taxationsysId
     * @return
     */
    public static DynamicObject getEtrInfo(Long orgId,Date skssqq,Date skssqz,Long taxationsysId,String zt){
        QFilter orgQfilter = new QFilter("org", QCP.equals, orgId);
        QFilter taxqFilter = new QFilter("taxsystem", QCP.equals, taxationsysId);
        QFilter ztqFilter = new QFilter("accountsettype", QCP.equals, zt);
        //上一年度
        QFilter sksqFilter = new QFilter("skssqq", QCP.equals, DateUtils.addMonth(skssqq,-12)).and("skssqz",QCP.equals,DateUtils.addMonth(skssqz,-12));

        // Only id plus the six rate and expense fields are selected.
        DynamicObject etrObj
                = BusinessDataServiceHelper.loadSingle("itp_draft_etr"
                , "id,yxsfl,jsnyxsfl,dqsdsfy,jsndqsdsfy,dysdsfy,jsndysdsfy", new QFilter[]{orgQfilter,taxqFilter,taxqFilter,ztqFilter,sksqFilter});

        return etrObj;
    }
    
    /**
     * 获取单元格对应值
     * @param map
     * @return
     */
    public static BigDecimal getCellValue(Map map,String zt){
        // A missing or empty cell counts as zero; any other text must parse as a BigDecimal, or
        // the constructor throws NumberFormatException.
        BigDecimal dqsdsfy = new BigDecimal(Objects.nonNull(map.get("sjjs_dqsdsfy_bnyjfy#sjjs_je")) && !"".equalsIgnoreCase(map.get("sjjs_dqsdsfy_bnyjfy#sjjs_je").toString())
                ? map.get("sjjs_dqsdsfy_bnyjfy#sjjs_je").toString() : "0");
        BigDecimal dysdsfy = new BigDecimal(Objects.nonNull(map.get("sjjs_dysdsfy_bnyjfy#sjjs_je")) && !"".equalsIgnoreCase(map.get("sjjs_dysdsfy_bnyjfy#sjjs_je").toString())
                ? map.get("sjjs_dysdsfy_bnyjfy#sjjs_je").toString() : "0");
        BigDecimal ztValue = BigDecimal.ZERO;
        // zt is compared ignoring case: "jtzt" reads the _jt total, "bdzt" reads the _bd total,
        // and any other value keeps the divisor at zero.
        if("jtzt".equalsIgnoreCase(zt)){
            ztValue = new BigDecimal(Objects.nonNull(map.get("dqsds_sqlr_jt#dqsds_hj")) && !"".equalsIgnoreCase(map.get("dqsds_sqlr_jt#dqsds_hj").toString())
                    ? map.get("dqsds_sqlr_jt#dqsds_hj").toString() : "0");
        }else if("bdzt".equalsIgnoreCase(zt)){
            ztValue = new BigDecimal(Objects.nonNull(map.get("dqsds_sqlr_bd#dqsds_hj")) && !"".equalsIgnoreCase(map.get("dqsds_sqlr_bd#dqsds_hj").toString())
                    ? map.get("dqsds_sqlr_bd#dqsds_hj").toString() : "0");
        }
        // A zero divisor, including one caused by an unknown zt, returns zero instead of letting
        // divide throw ArithmeticException.
        if(0 == ztValue.signum()){
            return BigDecimal.ZERO;
        }
        // The two expense amounts are summed, then divided at scale 4 with HALF_UP; 30 and 5 over
        // 200 give 0.1750.
        return dqsdsfy.add(dysdsfy).divide(ztValue,4,RoundingMode.HALF_UP);
    }

    /**
     * 获取单元格对应值
     * @param map
     * @return
     */
    public static BigDecimal getDqsdsfy(Map map,String zt){
        // Same parsing and divisor choice as getCellValue, but only the sjjs_dqsdsfy amount forms
        // the numerator.
        BigDecimal dqsdsfy = new BigDecimal(Objects.nonNull(map.get("sjjs_dqsdsfy_bnyjfy#sjjs_je")) && !"".equalsIgnoreCase(map.get("sjjs_dqsdsfy_bnyjfy#sjjs_je").toString())
                ? map.get("sjjs_dqsdsfy_bnyjfy#sjjs_je").toString() : "0");
        BigDecimal ztValue = BigDecimal.ZERO;
        if("jtzt".equalsIgnoreCase(zt)){
            ztValue = new BigDecimal(Objects.nonNull(map.get("dqsds_sqlr_jt#dqsds_hj")) && !"".equalsIgnoreCase(map.get("dqsds_sqlr_jt#dqsds_hj").toString())
                    ? map.get("dqsds_sqlr_jt#dqsds_hj").toString() : "0");
        }else if("bdzt".equalsIgnoreCase(zt)){
            ztValue = new BigDecimal(Objects.nonNull(map.get("dqsds_sqlr_bd#dqsds_hj")) && !"".equalsIgnoreCase(map.get("dqsds_sqlr_bd#dqsds_hj").toString())
                    ? map.get("dqsds_sqlr_bd#dqsds_hj").toString() : "0");
        }
        if(0 == ztValue.signum()){
            return BigDecimal.ZERO;
        }
        // For example, 30 over 200 gives 0.1500, and 1 over 3 gives 0.3333.
        return dqsdsfy.divide(ztValue,4,RoundingMode.HALF_UP);
    }

    /**
     * 获取单元格对应值
     * @param map
     * @return
     */
    public static BigDecimal getDysdsfy(Map map,String zt){
        // Mirrors getDqsdsfy using the sjjs_dysdsfy amount; 5 over 200 gives 0.0250.
        BigDecimal dysdsfy = new BigDecimal(Objects.nonNull(map.get("sjjs_dysdsfy_bnyjfy#sjjs_je")) && !"".equalsIgnoreCase(map.get("sjjs_dysdsfy_bnyjfy#sjjs_je").toString())
                ? map.get("sjjs_dysdsfy_bnyjfy#sjjs_je").toString() : "0");
        BigDecimal ztValue = BigDecimal.ZERO;
        if("jtzt".equalsIgnoreCase(zt)){
            ztValue = new BigDecimal(Objects.nonNull(map.get("dqsds_sqlr_jt#dqsds_hj")) && !"".equalsIgnoreCase(map.get("dqsds_sqlr_jt#dqsds_hj").toString())
                    ? map.get("dqsds_sqlr_jt#dqsds_hj").toString() : "0");
        }else if("bdzt".equalsIgnoreCase(zt)){
            ztValue = new BigDecimal(Objects.nonNull(map.get("dqsds_sqlr_bd#dqsds_hj")) && !"".equalsIgnoreCase(map.get("dqsds_sqlr_bd#dqsds_hj").toString())
                    ? map.get("dqsds_sqlr_bd#dqsds_hj").toString() : "0");
        }
        if(0 == ztValue.signum()){
            return BigDecimal.ZERO;
        }
        return dysdsfy.divide(ztValue,4,RoundingMode.HALF_UP);
    }
}
