// Stand-in for the Kingdee Cosmic platform (kd.bos): the errors one validator found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public void addErrorInfo(ValidationErrorInfo info) {
        errors.add(info);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
