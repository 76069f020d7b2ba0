/*
 * Builds the per-row formulas for the "dqsds_gaaptz_cyxm" group using the inherited logic
 * unchanged.
 */
package kd.taxc.itp.formplugin.jtysbthan.customformula;

public class ItpThanDynamicCustomFormulaPlugin extends AbstractItpThanDynamicCustomFormulaPlugin {


    @Override
    public String getDyndynRowNo() {
        return "dqsds_gaaptz_cyxm";
    }


}
