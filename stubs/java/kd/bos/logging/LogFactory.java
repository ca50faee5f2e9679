// Stand-in for the Cosmic platform's log factory (kd.bos.logging.LogFactory).
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
        };
    }
}
