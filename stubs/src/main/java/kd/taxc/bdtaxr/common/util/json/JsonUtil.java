// Stand-in for the tax base library kd.taxc.bdtaxr: JSON text of an object (fastjson).
package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static String toJson(Object o) {
        return JSON.toJSONString(o);
    }
}
