/*
 * Configures the generic row merge to stack the rows of two upstream regions into the
 * dqsds_gaaptz_cyxm region, mapping four columns and adding a total column for each row.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

public class ItpDynamicCustomFormulaPlugin extends AbstractItpDynamicCustomFormulaPlugin {
    @Override
    public List<String> getMergeDynamicRegion() {
        // Membership is tested with contains, so rows are appended in the order their regions
        // appear in the input, not in this list's order.
        return Arrays.asList("zcycgl_gaap_yjxcy_cyxm#1","zcycgl_gaap_zsxcy_cyxm#1");
    }

    @Override
    public Map<String, Map<String, String>> getAfterMergeDynamicRegion() {
        Map<String, Map<String,String>> map = new HashMap<>(2);
        Map<String, String> levyMapping = new HashMap<>(4);
        // Keys and values both keep the leading '#', matching how the merge builds the old suffix
        // and appends the new one.
        levyMapping.put("#zcycgl_bbxm","#dqsds_bbxm");
        levyMapping.put("#zcycgl_snqnjts","#dqsds_snqnjts");
        levyMapping.put("#zcycgl_bnbd_zdqs","#dqsds_bndb_zdqs");
        levyMapping.put("#zcycgl_bnbd_tz","#dqsds_bndb_tz");
        map.put("dqsds_gaaptz_cyxm#",levyMapping);
        return map;
    }

    @Override
    public void createColumnFormulaNotInDynamic(Map<String, FormulaVo> formulaMap, String newPreformulaKey, String oldPreformulaKey, int newRow, int oldRow) {
        FormulaVo formulaVo = new FormulaVo();
        // Example: newRow 3, old prefix zcycgl_gaap_zsxcy_cyxm# and oldRow 1 give key
        // dqsds_gaaptz_cyxm#3#dqsds_hj with formula {Q[zcycgl_gaap_zsxcy_cyxm#1#zcycgl_bnbd_hj]}.
        String formulaKey = new StringBuilder(newPreformulaKey).append(newRow).append("#dqsds_hj").toString();
        String formula = "{Q[" + oldPreformulaKey + oldRow +"#zcycgl_bnbd_hj]}";
        formulaVo.setFormula(formula);
        formulaVo.setFormulaKey(formulaKey);
        formulaMap.put(formulaKey,formulaVo);
    }
}
