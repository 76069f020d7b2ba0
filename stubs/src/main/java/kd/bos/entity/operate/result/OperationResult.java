// Stand-in for the Kingdee Cosmic platform (kd.bos): outcome of an operation (success, processed ids, bill numbers, errors).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success;
    private String message = "";
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private int billCount;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** The errors added to the result and those the validators found. */
    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        List<OperateErrorInfo> all = new ArrayList<>(allErrorInfo);
        for (ValidateResult v : validateResult.getValidateErrors()) {
            all.addAll(v.getAllErrorInfo());
        }
        return all;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Primary key -> bill number of the entities the operation was given. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }
}
