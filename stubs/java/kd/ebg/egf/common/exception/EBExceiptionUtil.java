// Replaces the EBG framework's EBExceiptionUtil (kd.ebg.egf.common.exception): factory of unchecked business exceptions.
package kd.ebg.egf.common.exception;

public final class EBExceiptionUtil {

    private EBExceiptionUtil() {
    }

    public static RuntimeException serviceException(String msg, Throwable cause) {
        return new RuntimeException(msg, cause);
    }

    public static RuntimeException preCheckException(String msg) {
        return new IllegalStateException(msg);
    }
}
