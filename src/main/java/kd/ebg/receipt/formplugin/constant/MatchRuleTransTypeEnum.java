/*
 * Maps the transaction kinds a match rule covers to the string ids "0", "1" and "2", each with a
 * display name. getId returns the id and getCnName resolves the name on each call.
 */
package kd.ebg.receipt.formplugin.constant;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public enum MatchRuleTransTypeEnum {
    COMMON("0", new MultiLangEnumBridge("收付款交易", "MatchRuleTransTypeEnum_0", "ebg-receipt-formplugin")),
    SETT("1", new MultiLangEnumBridge("银行结息", "MatchRuleTransTypeEnum_1", "ebg-receipt-formplugin")),
    CASH_SWEEP("2", new MultiLangEnumBridge("资金归集", "MatchRuleTransTypeEnum_2", "ebg-receipt-formplugin"));
    private String id;
    private MultiLangEnumBridge cnName;

    MatchRuleTransTypeEnum(String id, MultiLangEnumBridge cnName) {

        this.id = id;
        this.cnName = cnName;
    }

    /**
     * The id is a String, so compare it with equals. Finding a constant by id means scanning
     * values().
     */
    public String getId() {
        return id;
    }

    public String getCnName() {
        return cnName.loadKDString();
    }
}
