// Stand-in for the tax base library kd.taxc.bdtaxr: the advanced-config values passed to the advanced-config form.
// Only json, datatype and vatrate are given by the project; the other values are never set here and stay null.
package kd.taxc.bdtaxr.common.dto;

import java.math.BigDecimal;

public class AdvanceConfDto {
    private final String advancedconfjson;
    private final String datatype;
    private final BigDecimal vatrate;
    private BigDecimal yzvatrate;
    private BigDecimal jsbl;
    private String advanceconfKey;
    private String convertExrateJson;
    private Boolean onlyRead;

    public AdvanceConfDto(String advancedconfjson, String datatype, BigDecimal vatrate) {
        this.advancedconfjson = advancedconfjson;
        this.datatype = datatype;
        this.vatrate = vatrate;
    }

    public String getAdvancedconfjson() { return advancedconfjson; }
    public String getDatatype() { return datatype; }
    public BigDecimal getVatrate() { return vatrate; }
    public BigDecimal getYzvatrate() { return yzvatrate; }
    public BigDecimal getJsbl() { return jsbl; }
    public String getAdvanceconfKey() { return advanceconfKey; }
    public String getConvertExrateJson() { return convertExrateJson; }
    public Boolean getOnlyRead() { return onlyRead; }
}
