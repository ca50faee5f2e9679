// Stand-in for the Cosmic platform's main entity type (kd.bos.entity.MainEntityType): the entity name and the
// properties registered on it at run time; the columns themselves come from the database schema.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.TextProp;

public class MainEntityType implements IDataEntityType, Cloneable {
    private final String name;
    private List<IDataEntityProperty> registered = new ArrayList<>();

    public MainEntityType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDBRouteKey() {
        return "ebg";
    }

    public void registerSimpleProperty(TextProp prop) {
        registered.add(prop);
    }

    public boolean isRegistered(String name) {
        return registered.stream().anyMatch(p -> p.getName().equalsIgnoreCase(name));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) super.clone();
        copy.registered = new ArrayList<>(registered);
        return copy;
    }
}
