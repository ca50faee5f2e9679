// Replaces the EBG framework's CertType (kd.ebg.egf.common.constant): certificate kinds.
package kd.ebg.egf.common.constant;

public enum CertType {
    BANKLOGIN_CER("banklogin_cer");

    private final String type;

    CertType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
