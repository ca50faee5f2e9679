// Replaces the EBG framework's BankListEntity (kd.ebg.egf.common.model.bank): one bank version (aqap_bank) of a tenant.
package kd.ebg.egf.common.model.bank;

public class BankListEntity {

    private String id;
    private String number;
    private String name;

    public BankListEntity() {
    }

    public BankListEntity(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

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
}
