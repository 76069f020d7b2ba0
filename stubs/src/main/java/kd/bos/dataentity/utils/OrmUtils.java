// Stand-in for the Kingdee Cosmic platform (kd.bos): the data entity type of a plain Java data class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new DataEntityType(type);
    }
}
