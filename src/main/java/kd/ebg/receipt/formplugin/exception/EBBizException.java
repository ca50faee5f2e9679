/*
 * Unchecked exception that carries only a message, so callers need no throws clause.
 */
package kd.ebg.receipt.formplugin.exception;

/**
 * 银企业务异常
 */
public class EBBizException extends RuntimeException {

    public EBBizException(String message) {
        super(message);
    }
}
