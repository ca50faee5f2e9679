/*
 * Maps the outcome of matching a receipt to a transaction detail onto the integer 1 or 2 kept in
 * match_flag.
 */
package kd.ebg.receipt.common.constant;

/**
 * 回单与交易明细的匹配结果（match_flag 字段）
 */
public enum MatchStatusEnum {
    SUCCESS(1),
    FAIL(2);

    private final int id;

    MatchStatusEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
