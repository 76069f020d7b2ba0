// Stand-in for the Kingdee Cosmic platform (kd.bos): one instance per class name, made by reflection on first request.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        return (T) INSTANCES.computeIfAbsent(className, n -> {
            try {
                return Class.forName(n).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + n, e);
            }
        });
    }
}
