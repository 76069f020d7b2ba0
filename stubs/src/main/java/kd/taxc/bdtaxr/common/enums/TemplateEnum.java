// Stand-in for the tax base library kd.taxc.bdtaxr: declare template types and the form that edits their drafts.
// The form ids are this stand-in's choice (the project does not name them): itp_draft for the provision working
// paper (sdsjt_*), itp_accrualdec_than for the provision-vs-declaration comparison (jtysbbd_*).
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {
    SDSJT_JT("sdsjt_jt", "itp_draft"),
    SDSJT_BD("sdsjt_bd", "itp_draft"),
    JTYSBBD_JT("jtysbbd_jt", "itp_accrualdec_than"),
    JTYSBBD_BD("jtysbbd_bd", "itp_accrualdec_than");

    private final String declareType;
    private final String declarePage;

    TemplateEnum(String declareType, String declarePage) {
        this.declareType = declareType;
        this.declarePage = declarePage;
    }

    public String getDeclareType() { return declareType; }
    public String getDeclarePage() { return declarePage; }

    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum e : values()) {
            if (e.declareType.equalsIgnoreCase(declareType)) {
                return e;
            }
        }
        return null;
    }
}
