// Replaces the EBG framework's ConfigInputType (kd.ebg.egf.common.constant): input types of configuration items.
package kd.ebg.egf.common.constant;

public enum ConfigInputType {
    PASSWORD("password"),
    SELECT("select"),
    INTEGER("integer"),
    UPLOAD("upload");

    private final String inputType;

    ConfigInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getInputType() {
        return inputType;
    }
}
