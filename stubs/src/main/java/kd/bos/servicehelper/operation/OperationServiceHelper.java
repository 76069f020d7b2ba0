// Stand-in for the Kingdee Cosmic platform (kd.bos): runs an entity operation (see kd.bos.entity.operate.OperationHost).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationHost;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationHost.execute(operationKey, entityNumber, dataEntities, option);
    }

    /** Loads the objects with these ids, then runs the operation on them. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityNumber));
        return OperationHost.execute(operationKey, entityNumber, objects, option);
    }
}
