// Stand-in for the tax base library kd.taxc.bdtaxr: JSON reply of a tax service (code, message, data).
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult {
    public static final String OK = "200";

    private String code;
    private String message;
    private Object data;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
