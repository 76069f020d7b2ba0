/*
 * Builds the per-row formulas for the "dqsds_jnsejm_xm" group. It reuses the base class's id
 * collection and config lookup but replaces buildFormula. One extra case runs ahead of the two
 * inherited ones: a row whose item id equals a fixed value gets an amount gated on another cell's
 * total.
 */
package kd.taxc.itp.formplugin.jtysbthan.customformula;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class ItpThanDynamicJnseCustomFormulaPlugin extends AbstractItpThanDynamicCustomFormulaPlugin {


    @Override
    public String getDyndynRowNo() {
        return "dqsds_jnsejm_xm";
    }

    /**
     * Keys and the 'sdbd' check match the base version; only the choice of formula differs. The
     * fixed-id test runs first, so that row takes the gated formula even when its id is also
     * marked in entryentity1Map.
     */
    @Override
    public void buildFormula(List<DynamicRowModel> dynList, Map<String, String> entryentityMap, Map<String, String> entryentity1Map,Map<String, FormulaVo> resultMap){
        String dyndynRowNo = getDyndynRowNo();
        if (ObjectUtils.isEmpty(dyndynRowNo)){
            return;
        }
        for (DynamicRowModel dyn : dynList) {
            String dynRowNo = dyn.getDynRowNo();
            if ((dyndynRowNo+"#1").equals(dynRowNo)){
                List<Map<String, String>> rowList = dyn.getRowList();
                if (ObjectUtils.isEmpty(rowList)) {
                    continue;
                }
                for (int i = 0; i < rowList.size(); i++) {
                    Set<Map.Entry<String, String>> entries = rowList.get(i).entrySet();
                    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                    while(iterator.hasNext()){
                        Map.Entry<String, String> next = iterator.next();
                        String nextKey = next.getKey();
                        if (ObjectUtils.isEmpty(nextKey)){
                            continue;
                        }
                        if (nextKey.endsWith("#dqsds_bbxm")){
                            String nextValue = next.getValue();
                            String baseFormulavokey = dyndynRowNo+"#"+(i+1);
                            FormulaVo vo = new FormulaVo();
                            vo.setFormulaType("1");
                            String formulavokey = baseFormulavokey+"#jtysbbd_hjs";
                            vo.setFormulaKey(formulavokey);
                            String formulavo = "";
                            // this fetch item only counts while the payable tax is positive
                            if ("1779061472333143040".equals(nextValue)){
                                // Example: for row 3 outside an 'sdbd' comparison, the result is
                                // cell "dqsds_jnsejm_xm#3#jtysbbd_sds" when
                                // "dqsds_ynsdse#jtysbbd_hjs" is above 0. It is 0 when that total
                                // is 0 or below.
                                formulavo = "if({P[comparisontype]}=='sdbd',0,if({Q[dqsds_ynsdse#jtysbbd_hjs]} > 0,{Q["+baseFormulavokey+"#jtysbbd_sds]},0))";
                            }else if (entryentity1Map.containsKey(nextValue)){
                                formulavo = "if({P[comparisontype]}=='sdbd',0,{P[" + dyndynRowNo + "_"+formulavokey+"]})";
                            }else{
                                formulavo = "if({P[comparisontype]}=='sdbd',0,{Q["+baseFormulavokey+"#jtysbbd_sds]})";
                            }
                            vo.setFormula(formulavo);
                            resultMap.put(formulavokey,vo);
                        }
                    }
                }
            }
        }
    }


}
