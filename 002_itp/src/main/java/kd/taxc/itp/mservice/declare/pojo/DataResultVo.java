/*
 * Carries the outcome of a data check or initialization as a success flag, a message and an
 * optional payload.
 */
package kd.taxc.itp.mservice.declare.pojo;

/**
 * 数据校验/初始化结果
 */
public class DataResultVo {
    /**
     * success is a Boolean object, so a result made with the no-argument constructor has a null
     * flag, and unboxing that flag throws NullPointerException. The factories always set it to
     * TRUE or FALSE.
     */
    private Boolean success;
    private String message;
    private Object data;

    public DataResultVo() {
    }

    public DataResultVo(Boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static DataResultVo success(String message, Object data) {
        DataResultVo vo = new DataResultVo(Boolean.TRUE, message);
        vo.setData(data);
        return vo;
    }

    /**
     * A failed result keeps data as null, so callers should read the payload only after checking
     * success.
     */
    public static DataResultVo fail(String message) {
        return new DataResultVo(Boolean.FALSE, message);
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
