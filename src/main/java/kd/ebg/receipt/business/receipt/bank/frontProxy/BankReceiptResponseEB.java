/*
 * Immutable wrapper for a front proxy answer; doBiz stores the body text as data.
 */
package kd.ebg.receipt.business.receipt.bank.frontProxy;

/**
 * 前置机代理程序的应答：data 为应答报文（JSON 文本）
 */
public class BankReceiptResponseEB {

    private final Object data;

    public BankReceiptResponseEB(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
