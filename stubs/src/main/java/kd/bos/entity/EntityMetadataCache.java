// Stand-in for the Kingdee Cosmic platform (kd.bos): one type per entity number, built from the app metadata
// (name=, entries=, basedata.<field>=, combo.<field>=; "entry.field" for entry fields) and grown by the data set on it.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.metadata.AppMetadata;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, EntityMetadataCache::build);
    }

    private static MainEntityType build(String number) {
        Properties p = AppMetadata.get(number);
        String name = p.getProperty("name");
        MainEntityType t = new MainEntityType(number, name == null ? null : new LocaleString(name));
        for (String entry : AppMetadata.list(number, "entries")) {
            t.getEntryType(entry);
        }
        for (String key : p.stringPropertyNames()) {
            boolean basedata = key.startsWith("basedata.");
            if (!basedata && !key.startsWith("combo.")) {
                continue;
            }
            String field = key.substring(key.indexOf('.') + 1);
            DynamicObjectType owner = t;
            int dot = field.lastIndexOf('.');
            if (dot > 0) {
                for (String entry : field.substring(0, dot).split("\\.")) {
                    owner = owner.getEntryType(entry);
                }
                field = field.substring(dot + 1);
            }
            if (basedata) {
                owner.putProperty(new BasedataProp(field, p.getProperty(key).trim()));
            } else {
                List<ValueMapItem> items = new ArrayList<>();
                for (String item : AppMetadata.list(number, key)) {
                    int c = item.indexOf(':');
                    items.add(new ValueMapItem(c < 0 ? item : item.substring(0, c), new LocaleString(c < 0 ? item : item.substring(c + 1))));
                }
                owner.putProperty(new ComboProp(field, items));
            }
        }
        return t;
    }
}
