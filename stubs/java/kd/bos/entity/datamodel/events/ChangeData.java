// Stand-in for the Cosmic platform's changed value (kd.bos.entity.datamodel.events.ChangeData).
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final Object newValue;

    public ChangeData(Object newValue) {
        this.newValue = newValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
