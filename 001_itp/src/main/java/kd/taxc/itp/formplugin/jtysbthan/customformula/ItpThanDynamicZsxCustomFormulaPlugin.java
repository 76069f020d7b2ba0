/*
 * Builds the per-row formulas for the "dqsds_zsxcy_cyxm" group using the inherited logic
 * unchanged.
 */
package kd.taxc.itp.formplugin.jtysbthan.customformula;

public class ItpThanDynamicZsxCustomFormulaPlugin extends AbstractItpThanDynamicCustomFormulaPlugin {


    @Override
    public String getDyndynRowNo() {
        return "dqsds_zsxcy_cyxm";
    }


}
