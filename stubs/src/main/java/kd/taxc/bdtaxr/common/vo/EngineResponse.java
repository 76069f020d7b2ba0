// Stand-in for the tax base library kd.taxc.bdtaxr: JSON reply of a service (success flag, message, data).
package kd.taxc.bdtaxr.common.vo;

public class EngineResponse {
    private boolean success;
    private String message;
    private Object data;

    public EngineResponse() {
    }

    private EngineResponse(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static EngineResponse success(String message, Object data) {
        return new EngineResponse(true, message, data);
    }

    public static EngineResponse fail(String message, Object data) {
        return new EngineResponse(false, message, data);
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
}
