/*
 * Carries the reconciliation support flag as a string, and keeps "false" when the config has no
 * isSupportReconciliation entry.
 */
package kd.ebg.receipt.common.framework.receipt.bank;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 前置机的对账单配置
 */
public class BankReconciliationProperties {
    @JSONField(name = "isSupportReconciliation")
    private String isSupportReconciliation = "false";

    public String getIsSupportReconciliation() {
        return isSupportReconciliation;
    }

    public void setIsSupportReconciliation(String isSupportReconciliation) {
        this.isSupportReconciliation = isSupportReconciliation;
    }
}
