/*
 * Builds the formula for the dqsds_bndb_zdqs column of each row in the dqsds_jnsejm_xm#1 dynamic
 * region, choosing per row between a computed formula and a reference to a split upstream formula.
 * Formulas are produced only when the request's business map contains isHighTechCompany; otherwise
 * the returned map is empty.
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

import org.apache.commons.lang3.ObjectUtils;

public class ItpDqsdsJnsejmDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {
    private static Log logger = LogFactory.getLog(ItpDqsdsJnsejmDynamicCustomFormulaPlugin.class);
    @Override
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        //requestModel入参业务参数businessMap,isHighTechCompany是否高新企业 1是
        Map<String, FormulaVo> formulaMap = new HashMap<>();
        Map<String, String> businessMap = requestModel.getBusinessMap();
        if(ObjectUtils.isNotEmpty(businessMap)
                && businessMap.containsKey("isHighTechCompany")){
            String isHighTechCompany = businessMap.get("isHighTechCompany");
            // Only the one region is handled; other regions in dynList are ignored.
            for (DynamicRowModel dyn : dynList) {
                String dynRowNo = dyn.getDynRowNo();
                if("dqsds_jnsejm_xm#1".equalsIgnoreCase(dynRowNo)){
                    List<Map<String, String>> rowList = dyn.getRowList();
                    if (ObjectUtils.isNotEmpty(rowList)) {
                        for (int i = 0; i < rowList.size(); i++) {
                            Map<String, String> rowMap = rowList.get(i);
                            String mapkey = "dqsds_jnsejm_xm#dqsds_bbxm";
                            FormulaVo formulaVo = new FormulaVo();
                            formulaVo.setFormulaType("1");

                            // Keys use 1-based row numbers; for example, the first row gives
                            // dqsds_jnsejm_xm#1#dqsds_bndb_zdqs.
                            String formulaKey = "dqsds_jnsejm_xm#" + (i + 1) + "#" + "dqsds_bndb_zdqs";
                            formulaVo.setFormulaKey(formulaKey);

                            String formula = "";
                            //高新技术企业
                            if("1779061472333143040".equalsIgnoreCase(rowMap.get(mapkey)) && "1".equalsIgnoreCase(isHighTechCompany)){
                                formula = "DataFormatUtils.decimalFormat({Q[dqsds_mbyqndkshsd#dqsds_bndb_zdqs]} * 0.1,\"#.00\")";
                            } else {
                                //查上游key相同取数,公式引用拆分公式
                                formula = "{P[dqsds_jnsejm_xm_" + formulaKey + "]}";
                            }

                            formulaVo.setFormulaKey(formulaKey);
                            formulaVo.setFormula(formula);
                            formulaMap.put(formulaKey, formulaVo);
                        }
                    }
                }
            }
        }
        return formulaMap;
    }
}
