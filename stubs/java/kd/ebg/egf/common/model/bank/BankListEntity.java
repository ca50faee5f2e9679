// Replaces the EBG framework's BankListEntity (kd.ebg.egf.common.model.bank): one bank version (aqap_bank) of a tenant.
package kd.ebg.egf.common.model.bank;

public class BankListEntity {

    /** The aqap_bank id as text. */
    private final String id;

    public BankListEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
