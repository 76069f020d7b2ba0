/*
 * Operation plug-in whose after-transaction hook does nothing, so the operation runs with no extra
 * post-processing.
 */
package kd.taxc.itp.opplugin.jtysbthan;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public class AuditSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
