// Stand-in for the tax base library kd.taxc.bdtaxr: rule types and the form (entry) that edits each.
// These are the corporate-income-tax app's rule forms, not itp forms; their ids are this stand-in's choice.
package kd.taxc.bdtaxr.common.enums.ruletemplate;

public enum RuleTypeEnum {
    REDUCE("tccit_rule_reduce"),
    INCOME("tccit_rule_income");

    private final String entry;

    RuleTypeEnum(String entry) { this.entry = entry; }

    public String getEntry() { return entry; }
}
