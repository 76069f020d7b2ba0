// Stand-in for the Kingdee Cosmic platform (kd.bos): code-rule numbers "<entity number>-<6-digit counter per entity>".
package kd.bos.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceImpl implements ICodeRuleService {
    private final Map<String, Integer> taken = new HashMap<>();

    /**
     * Ignores dataEntity and orgId, unlike the platform, whose configured code rules can depend on
     * both.
     */
    @Override
    public synchronized String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return format(entityNumber, taken.getOrDefault(entityNumber, 0) + 1);
    }

    @Override
    public synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        int n = taken.getOrDefault(entityNumber, 0) + 1;
        taken.put(entityNumber, n);
        return format(entityNumber, n);
    }

    private static String format(String entityNumber, int n) {
        return entityNumber + "-" + String.format("%06d", n);
    }
}
