// Stand-in for the Kingdee Cosmic platform (kd.bos): maps <-> Java data objects of the given types (the first type is the root), via fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DcJsonSerializer {
    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object target) {
        Class<?> root = ((DataEntityType) types.get(0)).getJavaType();
        return new JSONObject(map).toJavaObject(root);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object o, Object target) {
        return (Map<String, Object>) SerializationUtils.plain(JSON.toJSON(o));
    }
}
