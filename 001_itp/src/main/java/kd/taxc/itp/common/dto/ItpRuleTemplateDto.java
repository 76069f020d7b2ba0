/*
 * Builds the field and operation keys for one copy of a rule entry by appending a single suffix to
 * thirteen fixed base names, so callers can address any numbered copy without spelling out each
 * key. All keys are computed once in the constructor and held in final fields, and the getters
 * only return them, so an instance cannot change after it is built.
 */
package kd.taxc.itp.common.dto;

/**
 * 取数规则分录的字段标识与操作标识：基础标识 + 分录后缀（如后缀"1"：entryentity1、table1、amountfield1、setting1）
 */
public class ItpRuleTemplateDto {
    /**
     * The raw suffix is kept as well, so callers can tell which entry copy this object describes.
     */
    private final String suffix;
    private final String entryentity;
    private final String table;
    private final String amountfield;
    private final String absolute;
    private final String filtercondition;
    private final String conditionjson;
    private final String advancedconf;
    private final String advancedconfjson;
    private final String basedatatype;
    private final String datatype;
    private final String vatrate;
    private final String setting;
    private final String setadvancedconf;

    /**
     * Joins the suffix with no separator or validation. For example, new ItpRuleTemplateDto("2")
     * gives entryentity2, amountfield2 and setadvancedconf2, while a null suffix gives keys such
     * as entryentitynull, because Java string concatenation turns null into the text null.
     */
    public ItpRuleTemplateDto(String suffix) {
        this.suffix = suffix;
        this.entryentity = "entryentity" + suffix;
        this.table = "table" + suffix;
        this.amountfield = "amountfield" + suffix;
        this.absolute = "absolute" + suffix;
        this.filtercondition = "filtercondition" + suffix;
        this.conditionjson = "conditionjson" + suffix;
        this.advancedconf = "advancedconf" + suffix;
        this.advancedconfjson = "advancedconfjson" + suffix;
        this.basedatatype = "basedatatype" + suffix;
        this.datatype = "datatype" + suffix;
        this.vatrate = "vatrate" + suffix;
        this.setting = "setting" + suffix;
        this.setadvancedconf = "setadvancedconf" + suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getEntryentity() {
        return entryentity;
    }

    public String getTable() {
        return table;
    }

    public String getAmountfield() {
        return amountfield;
    }

    public String getAbsolute() {
        return absolute;
    }

    public String getFiltercondition() {
        return filtercondition;
    }

    public String getConditionjson() {
        return conditionjson;
    }

    public String getAdvancedconf() {
        return advancedconf;
    }

    public String getAdvancedconfjson() {
        return advancedconfjson;
    }

    public String getBasedatatype() {
        return basedatatype;
    }

    public String getDatatype() {
        return datatype;
    }

    public String getVatrate() {
        return vatrate;
    }

    public String getSetting() {
        return setting;
    }

    public String getSetadvancedconf() {
        return setadvancedconf;
    }
}
