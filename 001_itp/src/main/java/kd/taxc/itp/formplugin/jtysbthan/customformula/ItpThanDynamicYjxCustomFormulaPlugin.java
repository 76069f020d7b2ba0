/*
 * Builds the per-row formulas for the "dqsds_yjxcy_cyxm" group using the inherited logic
 * unchanged.
 */
package kd.taxc.itp.formplugin.jtysbthan.customformula;

public class ItpThanDynamicYjxCustomFormulaPlugin extends AbstractItpThanDynamicCustomFormulaPlugin {


    @Override
    public String getDyndynRowNo() {
        return "dqsds_yjxcy_cyxm";
    }


}
