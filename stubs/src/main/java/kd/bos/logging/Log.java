// Stand-in for the Kingdee Cosmic platform (kd.bos): a logger writing to java.util.logging ("{}" placeholders filled in order).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void error(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    public void error(Throwable t) {
        logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(t), t);
    }

    private void log(Level level, String message, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder b = new StringBuilder();
        int used = 0;
        int from = 0;
        String m = String.valueOf(message);
        for (int at = m.indexOf("{}"); at >= 0 && used < args.length; at = m.indexOf("{}", from)) {
            b.append(m, from, at).append(args[used++]);
            from = at + 2;
        }
        b.append(m.substring(from));
        Throwable t = used < args.length && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        logger.logp(level, logger.getName(), null, b.toString(), t);
    }
}
