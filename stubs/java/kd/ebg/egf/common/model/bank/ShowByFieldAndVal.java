// Replaces the EBG framework's ShowByFieldAndVal (kd.ebg.egf.common.model.bank): "show this item only when
// field fieldName has value fieldVal", read from the bank framework JSON.
package kd.ebg.egf.common.model.bank;

public class ShowByFieldAndVal {

    private String fieldName;
    private String fieldVal;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldVal() {
        return fieldVal;
    }

    public void setFieldVal(String fieldVal) {
        this.fieldVal = fieldVal;
    }
}
