// Stand-in for the Kingdee Cosmic platform (kd.bos): one error of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private final Object pkValue;
    private final String errorCode;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public OperateErrorInfo(Object pkValue, String errorCode, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return level + " " + errorCode + " " + (title == null || title.isEmpty() ? "" : title + ": ") + message;
    }
}
