/*
 * Wraps a service response as a status code, a message and a payload, and it is built only through
 * the two factories.
 */
package kd.taxc.itp.common.model.result;

/**
 * 服务返回结果
 */
public class BaseResult {
    public static final String OK = "200";
    public static final String FAIL = "500";

    private String code;
    private String message;
    private Object data;

    /**
     * The constructor is private and there are no setters, so an ok result always has a null
     * message, a fail result always has null data, and neither changes after it is built.
     */
    private BaseResult(String code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static BaseResult ok(Object data) {
        return new BaseResult(OK, null, data);
    }

    public static BaseResult fail(String message) {
        return new BaseResult(FAIL, message, null);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
