// Stand-in for the Cosmic platform's entity collection (kd.bos.dataentity.entity.DynamicObjectCollection): a list of rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final transient IDataEntityType type;

    public DynamicObjectCollection(IDataEntityType type) {
        this.type = type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
