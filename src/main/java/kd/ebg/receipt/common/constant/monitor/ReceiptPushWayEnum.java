/*
 * Resolves the configured receipt_achieve_way text to a retrieval way; each way also carries a
 * numeric code string.
 */
package kd.ebg.receipt.common.constant.monitor;

/**
 * 回单获取方式：客户前置机代理或银行SFTP（配置项 receipt_achieve_way 的值）
 */
public enum ReceiptPushWayEnum {
    BANK_LOGIN("1", "bank_login"),
    SFTP("2", "sftp");

    private final String code;
    private final String desc;

    ReceiptPushWayEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /**
     * 未配置时按前置机代理方式
     */
    public static ReceiptPushWayEnum getEnumByDesc(String desc) {
        for (ReceiptPushWayEnum value : values()) {
            // The comparison ignores case, so "SFTP" matches; a null desc matches nothing and
            // falls through to BANK_LOGIN.
            if (value.desc.equalsIgnoreCase(desc)) {
                return value;
            }
        }
        return BANK_LOGIN;
    }
}
