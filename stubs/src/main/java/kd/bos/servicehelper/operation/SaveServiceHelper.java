// Stand-in for the Kingdee Cosmic platform (kd.bos): saves into the in-memory store (new objects and entry rows get Long ids).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return DataStore.save(dataEntities);
    }
}
