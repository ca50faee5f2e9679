/*
 * Maps six common matching-field names to fixed table rows and finds an entry by exact,
 * case-sensitive name.
 */
package kd.ebg.receipt.formplugin.plugin.common;

/**
 * 匹配规则通用6字段在匹配参数表格中的固定行号
 */
public enum CommonFieldIndexEnum {
    ACC_NO("accNo", 0),
    OPP_ACC_NO("oppAccNo", 1),
    TRANS_DATE("transDate", 2),
    /**
     * The name is "Amount" with a capital A, and lookup is case-sensitive, so "amount" finds
     * nothing.
     */
    AMOUNT("Amount", 3),
    CD_FLAG("cdFlag", 4),
    SERIAL_NO("serialNo", 5);

    private final String name;
    private final int index;

    CommonFieldIndexEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * 非通用字段返回null
     */
    public static CommonFieldIndexEnum getCompareEnumByName(String name) {
        for (CommonFieldIndexEnum value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }
}
