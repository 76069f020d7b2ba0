// Stand-in for the Kingdee Cosmic platform (kd.bos): gives a Log per class.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
