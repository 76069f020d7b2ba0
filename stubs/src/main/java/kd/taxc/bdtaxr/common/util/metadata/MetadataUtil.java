// Stand-in for the tax base library kd.taxc.bdtaxr: field lists of an entity, read from its type's properties.
package kd.taxc.bdtaxr.common.util.metadata;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class MetadataUtil {

    /** Header fields, comma separated ("id" when the type has none yet). */
    public static String getAllFieldString(String entity) {
        return fields(entity, false);
    }

    /** Header fields and the fields of each entry as entry.field, comma separated ("id" when the type has none yet). */
    public static String getAllSubFieldString(String entity) {
        return fields(entity, true);
    }

    private static String fields(String entity, boolean withEntries) {
        StringBuilder sb = new StringBuilder("id");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type != null && type.getProperties() != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if ("id".equals(p.getName()) || (!withEntries && p instanceof EntryProp)) {
                    continue;
                }
                if (p instanceof EntryProp) {
                    sb.append(',').append(p.getName()).append(".id");
                    for (IDataEntityProperty sub : type.getEntryType(p.getName()).getProperties()) {
                        if (!"id".equals(sub.getName())) {
                            sb.append(',').append(p.getName()).append('.').append(sub.getName());
                        }
                    }
                    continue;
                }
                sb.append(',').append(p.getName());
            }
        }
        return sb.toString();
    }
}
