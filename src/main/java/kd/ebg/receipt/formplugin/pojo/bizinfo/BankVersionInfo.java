/*
 * Describes one bank version: its id, name, description and version string, two reconciliation
 * flags, the login entries and one group of configuration items. Getters return the stored objects
 * themselves, so the logins list can be filled in place after construction.
 */
package kd.ebg.receipt.formplugin.pojo.bizinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 已实现的银行版本
 */
public class BankVersionInfo {
    private String bankVersionID;
    private String bankVersionName;
    private String bankVersionDescription;
    private String version;
    /**
     * Whether reconciliation is supported for this version; reconciliationOfAccNo is a separate
     * flag with its own setter, and nothing here ties the two together.
     */
    private boolean supportReconciliation;
    private boolean reconciliationOfAccNo;
    /**
     * Starts as an empty list, so a version with no logins reads as empty rather than null unless
     * setLogins(null) is called.
     */
    private List<BankLoginInfo> logins = new ArrayList<>(16);
    /**
     * Null until set; unlike logins it has no default.
     */
    private PropertyConfigInfo propertyConfigInfo;

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public String getBankVersionName() {
        return bankVersionName;
    }

    public void setBankVersionName(String bankVersionName) {
        this.bankVersionName = bankVersionName;
    }

    public String getBankVersionDescription() {
        return bankVersionDescription;
    }

    public void setBankVersionDescription(String bankVersionDescription) {
        this.bankVersionDescription = bankVersionDescription;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isSupportReconciliation() {
        return supportReconciliation;
    }

    public void setSupportReconciliation(boolean supportReconciliation) {
        this.supportReconciliation = supportReconciliation;
    }

    public boolean isReconciliationOfAccNo() {
        return reconciliationOfAccNo;
    }

    public void setReconciliationOfAccNo(boolean reconciliationOfAccNo) {
        this.reconciliationOfAccNo = reconciliationOfAccNo;
    }

    public List<BankLoginInfo> getLogins() {
        return logins;
    }

    public void setLogins(List<BankLoginInfo> logins) {
        this.logins = logins;
    }

    public PropertyConfigInfo getPropertyConfigInfo() {
        return propertyConfigInfo;
    }

    public void setPropertyConfigInfo(PropertyConfigInfo propertyConfigInfo) {
        this.propertyConfigInfo = propertyConfigInfo;
    }
}
