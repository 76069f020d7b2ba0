// Stand-in for the tax base library kd.taxc.bdtaxr: fetch data types of access-config rows (the codes used).
package kd.taxc.bdtaxr.common.enums;

public enum DataType {
    JSFLQS("jsflqs"),
    CYSLDSQS("cysldsqs");

    private final String code;

    DataType(String code) { this.code = code; }

    public String getCode() { return code; }
}
