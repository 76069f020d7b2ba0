// Stand-in for the Kingdee Cosmic platform (kd.bos): edit locks of a form's data (group default_netctrl), held by the current user.
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.mutex.impl.DataMutexImpl;

public class MutexHelper {
    private static final String GROUP = "default_netctrl";

    /** Locks the object for the current user; false (nothing changed) when another user holds it. */
    public static boolean require(String entityNumber, String objectId, String operationKey, boolean isStrict, StringBuilder message) {
        String user = String.valueOf(RequestContext.get().getCurrUserId());
        return DataMutexImpl.lock(GROUP, entityNumber, objectId, operationKey, user);
    }

    public static boolean release(String entityNumber, String operationKey, String objectId) {
        return DataMutexImpl.unlock(GROUP, entityNumber, objectId);
    }
}
