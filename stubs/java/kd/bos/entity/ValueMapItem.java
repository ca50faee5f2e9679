// Stand-in for the Cosmic platform's combo value item (kd.bos.entity.ValueMapItem).
package kd.bos.entity;

public class ValueMapItem {
    private final String value;

    public ValueMapItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
