// Replaces the EBG framework's BankLogin (kd.ebg.egf.common.model.bank.login): a bank login (front machine, aqap_bank_login).
package kd.ebg.egf.common.model.bank.login;

public class BankLogin {

    private String id;
    private String number;
    private String name;
    private String bankVersionId;
    private String customId;
    /** "true" or "false". */
    private String enable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }
}
