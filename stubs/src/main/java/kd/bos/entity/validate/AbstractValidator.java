// Stand-in for the Kingdee Cosmic platform (kd.bos): base of an operation validator; validate() reads dataEntities and adds errors.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** Stand-in only: the operation host hands the validator its data. */
    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** Stand-in only: what the validator found, read by the operation host. */
    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, message, ErrorLevel.FatalError);
    }

    private void add(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), 0,
                getClass().getName(), "", message, level));
    }
}
