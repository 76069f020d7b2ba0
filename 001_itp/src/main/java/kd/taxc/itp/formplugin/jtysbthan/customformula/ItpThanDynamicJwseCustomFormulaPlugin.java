/*
 * Builds the per-row formulas for the "dqsds_jwsedm_xm" group using the inherited logic unchanged.
 */
package kd.taxc.itp.formplugin.jtysbthan.customformula;

public class ItpThanDynamicJwseCustomFormulaPlugin extends AbstractItpThanDynamicCustomFormulaPlugin {


    @Override
    public String getDyndynRowNo() {
        return "dqsds_jwsedm_xm";
    }


}
