// Stand-in for the tax base library kd.taxc.bdtaxr: result codes of TaxResult.
package kd.taxc.bdtaxr.common.errorcode;

public enum TaxcErrorCode {
    TAXC_SUCCESS_CODE("200"),
    TAXC_FAIL_CODE("500");

    private final String code;

    TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
