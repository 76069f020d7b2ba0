/*
 * Builds the formulas for the tax-loss carry-forward table from the rows of dynamic row
 * "tax_loss_jzgl_xm#1" and adds two linked cells in other tables. Each row first gets an opening
 * carry-forward formula that chains to the previous row's closing balance. The row's year is then
 * compared with the year of the period start to choose the change formulas. The business flag
 * "taxlosssmbsnzgsk" switches the current-year opening-balance cell between a direct reference and
 * a conditional one. Keys use 1-based row numbers, e.g.
 * "tax_loss_jzgl_xm#3#tax_loss_qcye_kmbskqc", and the finished map is logged as JSON before it is
 * returned.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

import org.apache.commons.lang3.ObjectUtils;

public class ItpTaxLossDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    /**
     * Shared by every instance; used only for the flag value and the final JSON dump.
     */
    private static Log logger = LogFactory.getLog(ItpTaxLossDynamicCustomFormulaPlugin.class);

    @Override
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {

        Map<String, FormulaVo> formulaMap = new HashMap<>();
        if (ObjectUtils.isNotEmpty(dynList)) {
            // Defaults to "0". A missing business-map key yields null, and in both cases the
            // conditional formula is chosen in buildDqsdsYqndks, since only "1" selects the direct
            // one.
            String taxlossIsmbsnzgsk = "0";
            if (ObjectUtils.isNotEmpty(requestModel) &&ObjectUtils.isNotEmpty(requestModel.getBusinessMap())) {
                taxlossIsmbsnzgsk = requestModel.getBusinessMap().get("taxlosssmbsnzgsk");
            }
            logger.info("ItpTaxLossDynamicCustomFormulaPlugin queryByDeclareRequestModel taxlossIsmbsnzgsk :{}", taxlossIsmbsnzgsk);
            // The year of the period start is what decides which carry-forward row counts as the
            // current year.
            String skssqq = requestModel.getSkssqq();
            int yearOfDate = DateUtils.getYearOfDate(DateUtils.stringToDate(skssqq));

            for (DynamicRowModel dyn : dynList) {
                String dynRowNo = dyn.getDynRowNo();
                // The two builders write different keys (opening balance versus current change),
                // so neither overwrites the other and their order does not matter.
                if ("tax_loss_jzgl_xm#1".equalsIgnoreCase(dynRowNo)) {//第一条查询动态行公式
                    List<Map<String,String>> rowList = dyn.getRowList();
                    //构建 亏损结转管理行上年结转公式
                    buildDynFormulaBnqc(rowList, formulaMap);
                    //构建 当期多结转递延所得税动态表公式
                    buildDqsdsYqndks(rowList, formulaMap, taxlossIsmbsnzgsk, yearOfDate);

                }
            }
        }


        logger.info("ItpTaxLossDynamicCustomFormulaPlugin formulaMap : {}",JsonUtil.toJson(formulaMap));

        return formulaMap;

    }


    /**
     * 构建 当期多结转递延所得税动态表公式
     */
    private void buildDqsdsYqndks(List<Map<String, String>> rowList, Map<String, FormulaVo> formulaMap, String taxlossIsmbsnzgsk, int yearOfDate) {
        //亏损结转管理前缀
        String prefix = "tax_loss_jzgl_xm#";
        // Row i maps to key index i+1 throughout, matching the 1-based numbering used by the
        // formula references.
        for (int i = 0; i < rowList.size(); i++) {
            //如果该行无年度，则不处理
            if (!rowList.get(i).containsKey(prefix + (i+1) + "#" + "tax_loss_cropyear")
                    &&! rowList.get(i).containsKey(prefix  + "tax_loss_cropyear") ) {
                // Rows with no year under either key form get no change formula.
                continue;
            }
            int cropyear = 0;
            // The key without a row number wins over the numbered one; a non-numeric year makes
            // Integer.parseInt throw.
            if (rowList.get(i).containsKey(prefix  + "tax_loss_cropyear")) {
                cropyear = Integer.parseInt(rowList.get(i).get(prefix + "tax_loss_cropyear"));
            } else if (rowList.get(i).containsKey(prefix + (i+1) + "#" + "tax_loss_cropyear")) {
                cropyear = Integer.parseInt(rowList.get(i).get(prefix + (i+1) + "#" +"tax_loss_cropyear"));
            }
            // In the current-year row, two of the three keys are fixed rather than per-row, so if
            // several rows share the current year, the last one sets those cells.
            if (yearOfDate == cropyear) {
                // 年度为当年
                //当期多结转递延所得税动态表 -> 上年结转递延所得税(调整后） 做公式
                FormulaVo vo = new FormulaVo();
                vo.setFormulaType("1");
                String formulavokey = "dqsds_yqndknbks" + "#" + "dqsds_bndb_zdqs";
                vo.setFormulaKey(formulavokey);
                String formulavo = "";
                // With flag "1", the cell takes the row's opening total directly. Otherwise it
                // takes that total only when tax_loss_hj#tax_loss_lapseyear equals 1, and 0.00 in
                // any other case.
                if ("1".equalsIgnoreCase(taxlossIsmbsnzgsk)) {//满足纳税调整亏损结转管理余额表取数逻辑
                    formulavo = "{Q[" + prefix  + (i+1) + "#"+ "tax_loss_qcye_skqc_hj]" + "}";
                } else {//不满足纳税调整亏损结转管理余额表取数逻辑
                    formulavo = "if({Q[" + "tax_loss_hj#tax_loss_lapseyear" + "]} == 1," +
                            "{Q[" + prefix + (i + 1) + "#" + "tax_loss_qcye_skqc_hj" + "]}," +
                            "{C[0.00]})";
                }
                vo.setFormula(formulavo);
                formulaMap.put(formulavokey, vo);



                //纳税调整表 本期多转递延所得税扣除 -> 以前年度亏损弥补直接做公式了
                FormulaVo v = new FormulaVo();
                v.setFormulaType("1");
                String formulavkey = "zcycgl_kmbss" + "#" + "zcycgl_bnbd_zdqs";
                v.setFormulaKey(formulavkey);
                String formulav = "";
                //补亏时间表，年度为当前年份的索引行次
                formulav = "{Q[" + prefix  + (i+1) + "#" + "tax_loss_qcye_bqbd_hj]" + "}";
                v.setFormula(formulav);
                formulaMap.put(formulavkey, v);

                //亏损结转管理 本期变动-当年免弥补亏损公式
                FormulaVo fv = new FormulaVo();
                fv.setFormulaType("1");
                String formulafvkey = prefix  + (i+1) + "#" + "tax_loss_bqbd_dnmbks";
                fv.setFormulaKey(formulafvkey);
                String formulafv = "";
                // The current-year relief in the loss table is the negated total of
                // dqsds_bnmbks#dqsds_hj.
                formulafv = "-{Q[" + "dqsds_bnmbks" + "#" + "dqsds_hj" + "]" + "}";
                fv.setFormula(formulafv);
                formulaMap.put(formulafvkey, fv);

            } else {
                //非当年则以前年度补亏不变动
                FormulaVo vo = new FormulaVo();
                vo.setFormulaType("1");
                String formulavokey = prefix  + (i+1) + "#" + "tax_loss_bqbd_dnmbks";
                vo.setFormulaKey(formulavokey);
                // For other years, the change is frozen as a constant of the value already
                // present: the unnumbered key first, then the numbered key, then "0.00". Example:
                // row 2 holding "tax_loss_jzgl_xm#2#tax_loss_bqbd_dnmbks" = "150.00" gives
                // "{C[150.00]}".
                String value = rowList.get(i).containsKey(prefix + "tax_loss_bqbd_dnmbks") ? rowList.get(i).get(prefix + "tax_loss_bqbd_dnmbks") : rowList.get(i).getOrDefault(formulavokey, "0.00");
                String formulavo = "{C[" + value + "]}";
                vo.setFormula(formulavo);
                formulaMap.put(formulavokey, vo);
            }
        }
    }


    /**
     * 亏损结转管理行 构建上年结转公式（期初余额-上年度结转亏损）
     */
    private void buildDynFormulaBnqc(List<Map<String, String>> rowList, Map<String, FormulaVo> formulaMap) {
        //亏损结转管理前缀
        String prefix = "tax_loss_jzgl_xm#";
        if (ObjectUtils.isNotEmpty(rowList)) {
            for (int i = 0; i < rowList.size(); i++) {
                FormulaVo formulaVo = new FormulaVo();
                formulaVo.setFormulaType("1");
                String formulaKey = prefix  + (i+1) + "#" + "tax_loss_qcye_kmbskqc";
                formulaVo.setFormulaKey(formulaKey);
                String formula = "";
                //第一行上年结转取填报的值，从第二行开始取前一行期末余额中大于0的值，否则为0
                if (i ==0) {

                    String value = rowList.get(i).containsKey("tax_loss_jzgl_xm#tax_loss_qcye_kmbskqc") ? rowList.get(i).get("tax_loss_jzgl_xm#tax_loss_qcye_kmbskqc") : rowList.get(i).getOrDefault(formulaKey, "0.00");
                    formula = "{C[" + value + "]}";
                } else  {
                    formula = "if({Q[" + prefix  + i + "#" +"tax_loss_qmye_jzkdkskye"+ "]} > 0," +
                            "{Q[" + prefix  + i + "#" +"tax_loss_qmye_jzkdkskye"+ "]}," +
                            "0.00)";
                }
                formulaVo.setFormula(formula);
                formulaMap.put(formulaKey, formulaVo);
            }
        }
    }
}
