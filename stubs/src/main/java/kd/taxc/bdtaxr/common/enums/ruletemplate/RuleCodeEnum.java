// Stand-in for the tax base library kd.taxc.bdtaxr: rule code of a rule form (to limit its data sources).
// The project names no form-to-code mapping, so no form has a code here: getRuleType gives null
// (the callers then apply no data-source limit).
package kd.taxc.bdtaxr.common.enums.ruletemplate;

public enum RuleCodeEnum {
    ;

    public static String getRuleType(String formId) {
        return null;
    }
}
