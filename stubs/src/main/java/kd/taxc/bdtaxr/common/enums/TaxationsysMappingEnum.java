// Stand-in for the tax base library kd.taxc.bdtaxr: tax systems by country (number of the bd_taxationsys record).
package kd.taxc.bdtaxr.common.enums;

public enum TaxationsysMappingEnum {
    CHN("001");

    private final String number;

    TaxationsysMappingEnum(String number) { this.number = number; }

    public String getNumber() { return number; }
}
