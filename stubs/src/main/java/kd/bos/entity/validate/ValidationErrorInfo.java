// Stand-in for the Kingdee Cosmic platform (kd.bos): an error found while validating or running an operation
// (entity key, data-entity index and row index are accepted as callers pass them; this stand-in does not use them).
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode, String title,
            String message, ErrorLevel level) {
        super(pkValue, errorCode, title, message, level);
    }
}
