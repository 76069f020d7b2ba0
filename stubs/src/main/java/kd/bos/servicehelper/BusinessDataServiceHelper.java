// Stand-in for the Kingdee Cosmic platform (kd.bos): new objects and full objects loaded from the in-memory store
// (the fields argument is informative only: whole objects come back).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** A new object's id is 0 until it is saved, as on the platform. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        o.set("id", 0L);
        return o;
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.load(entityName, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.load(entityName, filters, orderBy);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return DataStore.load(type.getName(), pkArray);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = DataStore.load(entityName, filters, null);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.find(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return DataStore.find(entityName, pk);
    }
}
