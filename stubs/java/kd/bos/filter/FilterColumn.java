// Stand-in for the Cosmic platform's filter column (kd.bos.filter.FilterColumn).
package kd.bos.filter;

public class FilterColumn {
    private final String fieldName;
    private final java.util.List<Object> defaultValues = new java.util.ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public java.util.List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        defaultValues.add(value);
    }
}
