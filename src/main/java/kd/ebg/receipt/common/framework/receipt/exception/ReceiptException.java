/*
 * Unchecked exception raised for receipt processing failures.
 */
package kd.ebg.receipt.common.framework.receipt.exception;

/**
 * 回单业务异常
 */
public class ReceiptException extends RuntimeException {

    public ReceiptException(String message) {
        super(message);
    }

    public ReceiptException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReceiptException(Throwable cause) {
        // Copies the cause's message so that getMessage stays informative; a null cause gives a
        // null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
