// Stand-in for the Kingdee Cosmic platform (kd.bos): language resources; returns the given (Chinese) text as it is.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
