/*
 * Wraps java.util.logging with one shared default instance and per-class instances. Each instance
 * pairs its logger with a second logger named "monitor." plus the same name. Info messages are
 * built lazily through suppliers, so format runs only when the INFO level is enabled.
 */
package kd.ebg.receipt.common.framework.frame;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志，消息中的 {} 依次替换为参数；monitor* 写入监控通道
 */
public class EBGLogger {
    private static final EBGLogger INSTANCE = new EBGLogger(Logger.getLogger("kd.ebg.receipt"));

    private final Logger logger;
    private final Logger monitor;

    private EBGLogger(Logger logger) {
        this.logger = logger;
        this.monitor = Logger.getLogger("monitor." + logger.getName());
    }

    public static EBGLogger getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a new wrapper on every call instead of caching one.
     */
    public EBGLogger getLogger(Class<?> type) {
        return new EBGLogger(Logger.getLogger(type.getName()));
    }

    public void info(String fmt, Object... args) {
        logger.info(() -> format(fmt, args));
    }

    public void error(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }

    public void monitorInfo(String fmt, Object... args) {
        monitor.info(() -> format(fmt, args));
    }

    public void monitorError(String msg, Throwable t) {
        monitor.log(Level.SEVERE, msg, t);
    }

    /**
     * Placeholders are filled left to right; surplus args are dropped and surplus {} stay as
     * literal text, so format("a {} b {}", 1) gives "a 1 b {}".
     */
    static String format(String fmt, Object... args) {
        // A null args array returns fmt untouched; a null element inside args prints as "null".
        if (fmt == null || args == null) {
            return fmt;
        }
        StringBuilder sb = new StringBuilder(fmt.length() + 16);
        int from = 0;
        for (Object arg : args) {
            int at = fmt.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(fmt, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(fmt.substring(from)).toString();
    }
}
