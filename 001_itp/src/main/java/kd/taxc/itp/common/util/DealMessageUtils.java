/*
 * Shows a message accumulated in a builder on a form view: nothing happens when it is blank, a
 * single-line message becomes an error notification, and a multi-line message is shown modally as
 * a failed operation result.
 */
package kd.taxc.itp.common.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class DealMessageUtils {

    public static void dealMessage(IFormView view, StringBuilder message) {
        if (StringUtils.isNotBlank(message.toString())) {
            // Lines are counted by the platform line separator only, so other separators leave one
            // line.
            String[] messages = message.toString().split(System.getProperty("line.separator"));
            if (messages.length == 1) {
                view.showErrorNotification(message.toString());
            } else {
                view.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(message.toString());
                view.showOperationResult(operationResult);
            }
        }
    }

}
