// Stand-in for the tax base library kd.taxc.bdtaxr: writes an operation log record (entity bos_log_operation:
// appid, entity, opname, opdescription, user, time) to the store.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperatorDialogUtils {

    public static final String LOG_ENTITY = "bos_log_operation";

    public static void operateDialog(String appId, String entityId, String opName, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("appid", appId);
        log.set("entity", entityId);
        log.set("opname", opName);
        log.set("opdescription", description);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
