// Stand-in for the Cosmic platform's field metadata (kd.bos.metadata.form.control.FieldAp).
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {
    private Field field;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /** The statuses ("new,edit,view") in which the field is locked. */
    public void setLock(String lock) {
    }
}
