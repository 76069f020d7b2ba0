// Stand-in for the tax base library kd.taxc.bdtaxr: result of a data helper (success flag, code, message, data).
package kd.taxc.bdtaxr.common.dto;

import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

public class TaxResult<T> {
    private boolean success;
    private String code;
    private String message;
    private T data;

    public TaxResult() {
    }

    private TaxResult(boolean success, TaxcErrorCode code, String message, T data) {
        this.success = success;
        this.code = code.getCode();
        this.message = message;
        this.data = data;
    }

    public static <T> TaxResult<T> ok(T data) {
        return new TaxResult<>(true, TaxcErrorCode.TAXC_SUCCESS_CODE, null, data);
    }

    public static <T> TaxResult<T> fail(String message) {
        return new TaxResult<>(false, TaxcErrorCode.TAXC_FAIL_CODE, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
