// Stand-in for the Cosmic platform's combo value item (kd.bos.entity.ValueMapItem).
package kd.bos.entity;

public class ValueMapItem {
    private final String value;
    private final String name;

    public ValueMapItem(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
