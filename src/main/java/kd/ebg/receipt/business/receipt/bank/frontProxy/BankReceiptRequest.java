/*
 * Immutable holder of one JSON request text for the front proxy, created through its nested
 * Builder.
 */
package kd.ebg.receipt.business.receipt.bank.frontProxy;

/**
 * 发往前置机代理程序的一次请求：JSON 请求报文
 */
public class BankReceiptRequest {

    private final String requestStr;

    private BankReceiptRequest(String requestStr) {
        this.requestStr = requestStr;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getRequestStr() {
        return requestStr;
    }

    public static class Builder {
        private String requestStr;

        public Builder requestStr(String requestStr) {
            this.requestStr = requestStr;
            return this;
        }

        /**
         * Each call creates a new request from the builder's current text, so one builder can
         * produce several requests.
         */
        public BankReceiptRequest build() {
            return new BankReceiptRequest(requestStr);
        }
    }
}
