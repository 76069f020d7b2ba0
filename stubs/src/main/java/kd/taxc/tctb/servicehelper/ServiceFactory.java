// Stand-in for another app's code (kd.taxc.tctb, the tax task centre): its micro-service registry, reached by DispatchServiceHelper.
package kd.taxc.tctb.servicehelper;

public class ServiceFactory {
    private static final TaskMonistorService TASK_MONISTOR = new TaskMonistorService();

    public static Object getService(String serviceName) {
        if ("TaskMonistorService".equals(serviceName)) {
            return TASK_MONISTOR;
        }
        throw new RuntimeException("tctb has no service " + serviceName);
    }
}
