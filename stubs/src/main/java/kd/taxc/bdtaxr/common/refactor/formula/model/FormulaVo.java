// Stand-in for the tax base library kd.taxc.bdtaxr: a formula for one template cell (key, type, expression).
package kd.taxc.bdtaxr.common.refactor.formula.model;

public class FormulaVo {
    private String formulaKey;
    private String formulaType;
    private String formula;

    public String getFormulaKey() { return formulaKey; }
    public void setFormulaKey(String formulaKey) { this.formulaKey = formulaKey; }
    public String getFormulaType() { return formulaType; }
    public void setFormulaType(String formulaType) { this.formulaType = formulaType; }
    public String getFormula() { return formula; }
    public void setFormula(String formula) { this.formula = formula; }
}
