// Stand-in for the Kingdee Cosmic platform (kd.bos): deletes from the in-memory store; returns how many were removed.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return DataStore.delete(type.getName(), pks);
    }
}
