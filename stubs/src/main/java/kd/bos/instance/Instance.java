// Stand-in for the Kingdee Cosmic platform (kd.bos): names of this running instance, from system properties appName / clusterName (null if unset).
package kd.bos.instance;

public class Instance {
    public static String getAppName() {
        return System.getProperty("appName");
    }

    public static String getClusterName() {
        return System.getProperty("clusterName");
    }
}
