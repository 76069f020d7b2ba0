/*
 * Resolves service implementations by short name: a static table maps names to implementation
 * class names, and a lookup hands the class name to TypesContainer for a singleton instance. The
 * typed overload keys on the class's simple name.
 */
package kd.taxc.itp.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

public class ServiceFactory {
    private static Map<String, String> serviceMap;
    static {
        serviceMap = new HashMap<String, String>();
        serviceMap.put("ProvistonPlanService", "kd.taxc.itp.mservice.baseinfo.plan.ProvistonPlanServiceImpl");
        serviceMap.put("TaxprovisionService", "kd.taxc.itp.mservice.provision.TaxprovisionServiceImpl");//所得税计提
        serviceMap.put("TaxProvisionUpgradeService", "kd.taxc.itp.mservice.upgrade.TaxProvisionUpgradeServiceImpl");
        serviceMap.put("AccrualService", "kd.taxc.itp.mservice.declare.ItpDeclareReportServiceImpl");
        serviceMap.put("JtysbbdDataUpgradeServiceImpl", "kd.taxc.itp.mservice.upgrade.JtysbbdDataUpgradeServiceImpl");
    }

    public static <T> T getService(Class<T> clazz) {
        // For example, passing an interface named TaxprovisionService looks up the key
        // "TaxprovisionService"; the cast to T is unchecked.
        return (T) ServiceFactory.getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered name fails at once with a localized message giving the name, cluster and
        // application.
        if (className == null) {
            String appName = Instance.getAppName();
            String clusterName = Instance.getClusterName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s: %3$s未找到", "ServiceFactory_1", "taxc-itp-servicehelper", new Object[0]), serviceName, clusterName, appName));
        }
        // Repeated lookups of the same name share one registered singleton instance.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
