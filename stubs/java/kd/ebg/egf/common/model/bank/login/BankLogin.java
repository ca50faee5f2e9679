// Replaces the EBG framework's BankLogin (kd.ebg.egf.common.model.bank.login): a bank login (front machine, aqap_bank_login).
package kd.ebg.egf.common.model.bank.login;

public class BankLogin {

    /** The bank version number, e.g. "ICBC_OPA". */
    private String bankVersionId;
    /** "true" or "false". */
    private String enable;

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }
}
