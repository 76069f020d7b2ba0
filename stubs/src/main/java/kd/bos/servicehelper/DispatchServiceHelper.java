// Stand-in for the Kingdee Cosmic platform (kd.bos): calls another app's micro-service in this JVM:
// kd.<cloud>.<app>.servicehelper.ServiceFactory.getService(service), then its public method of that name taking args.length arguments.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object[] a = args == null ? new Object[0] : args;
        String factory = "kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory";
        try {
            Object service = Class.forName(factory).getMethod("getService", String.class).invoke(null, serviceName);
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == a.length) {
                    return m.invoke(service, a);
                }
            }
            throw new IllegalArgumentException("Service " + serviceName + " of " + cloudId + "/" + appId + " has no method '"
                    + methodName + "' taking " + a.length + " argument(s)");
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot reach service " + serviceName + " through " + factory + ": " + e, e);
        }
    }
}
