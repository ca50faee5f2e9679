/*
 * Holds the outcome of an interceptor check as a code and a message, built through a small fluent
 * builder. The success and fail factories fill the code with the enum constant's name, and
 * isSuccess compares against that name, so the message text never decides the outcome.
 */
package kd.ebg.receipt.formplugin.pojo.receipt;

public class InterceptorResultInfo {

    private String code;

    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The success message is the enum's desc, which is also the string SUCCESS.
     */
    public static InterceptorResultInfo success() {
        return builder().code(ResultEnum.SUCCESS.name()).message(ResultEnum.SUCCESS.getDesc()).build();
    }

    public static InterceptorResultInfo fail(String message) {
        return builder().code(ResultEnum.FAIL.name()).message(message).build();
    }

    /**
     * Requires code to be set; an instance made with new and given no code throws
     * NullPointerException here.
     */
    public boolean isSuccess() {
        return code.equals(ResultEnum.SUCCESS.name());
    }

    public enum ResultEnum {

        SUCCESS("SUCCESS"),

        FAIL("FAIL");

        private String desc;

        ResultEnum(String desc){
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Enum constants are shared, so changing desc changes the message that success() returns
         * everywhere.
         */
        public void setDesc(String desc) {
            this.desc = desc;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        String code;
        String message;

        /**
         * The builder's setters are package-private, so code outside this package can only call
         * build() and get null fields.
         */
        Builder code(String code) {
            this.code = code;
            return this;
        }

        Builder message(String message) {
            this.message = message;
            return this;
        }

        public InterceptorResultInfo build() {
            InterceptorResultInfo resultInfo = new InterceptorResultInfo();
            resultInfo.setCode(this.code);
            resultInfo.setMessage(this.message);
            return resultInfo;
        }
    }
}
