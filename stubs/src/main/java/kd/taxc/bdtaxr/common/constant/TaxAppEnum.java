// Stand-in for the tax base library kd.taxc.bdtaxr: tax apps and the tax category each declares (itp: qysds).
package kd.taxc.bdtaxr.common.constant;

public enum TaxAppEnum {
    ITP("itp", "qysds");

    private final String appId;
    private final String categoryCode;

    TaxAppEnum(String appId, String categoryCode) {
        this.appId = appId;
        this.categoryCode = categoryCode;
    }

    public String getCategoryCode() { return categoryCode; }

    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum e : values()) {
            if (e.appId.equalsIgnoreCase(appId)) {
                return e;
            }
        }
        return null;
    }
}
