// Stand-in for the Kingdee Cosmic platform (kd.bos): an error found while validating or running an operation
// (entity key and row index are accepted as callers pass them; the data-entity index tells the operation host which entity failed).
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private final int dataEntityIndex;

    public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode, String title,
            String message, ErrorLevel level) {
        super(pkValue, errorCode, title, message, level);
        this.dataEntityIndex = dataEntityIndex;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
