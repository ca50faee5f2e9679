// Stand-in for the Cosmic platform's form data model (kd.bos.entity.datamodel.IDataModel behind a form): the form's
// data entity with its fields, entry rows kept in it under the entry key (a new row's text fields empty, as on the
// platform), and the context variables; setValue fires propertyChanged once, only when the value changes; a basedata
// field holds the referenced object.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> context = new HashMap<>();

    FormDataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    void setEntityType(MainEntityType type) {
        this.type = type;
    }

    void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    /** A new data entity: id 0 and the defaults of the metadata. */
    void createNewData() {
        setDataEntity(new DynamicObject(type));
        data.getValues().put("id", 0L);
        for (Object o : view.array("fields")) {
            JSONObject field = (JSONObject) o;
            if (field.get("default") != null) {
                data.set(field.getString("key"), toValue(field.getString("key"), field.get("default")));
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** Like the platform, a field that is neither in the form, nor registered at run time, nor stored is an error. */
    @Override
    public Object getValue(String key) {
        String entry = view.entryOf(key);
        if (entry == null && view.field(key) == null && !type.isRegistered(key) && !data.getValues().containsKey(key)
                && !Orm.hasField(view.entityName(), key)) {
            throw new IllegalArgumentException("no field " + key + " on form " + view.getFormId());
        }
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(view.entryOf(key));
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = view.entryOf(key);
        if (entry != null) {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        } else {
            set(data, key, value);
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = view.entryOf(key);
        if (entry == null) {
            set(data, key, value);
        } else {
            set(getEntryRowEntity(entry, row), key, value);
        }
    }

    private void set(DynamicObject target, String key, Object value) {
        Object old = target.get(key);
        Object v = toValue(key, value);
        if (Objects.equals(id(old), id(v))) {
            return;
        }
        target.set(key, v);
        view.firePropertyChanged(key, v);
    }

    private static Object id(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }

    /** A basedata field's value: the object its id or number names. */
    private Object toValue(String key, Object value) {
        JSONObject field = view.field(key);
        if (value == null || value instanceof DynamicObject || field == null
                || !"basedata".equals(field.getString("type"))) {
            return value;
        }
        String entity = field.getString("entity");
        String text = value.toString();
        return text.matches("\\d+") ? BusinessDataServiceHelper.loadSingle(text, entity)
                : BusinessDataServiceHelper.loadSingle(entity, null, new QFilter("number", "=", text).toArray());
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        // Unlike the platform, adding a row here fires no add-row events to the form plug-ins.
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        for (Object o : view.array("entries")) {
            JSONObject entry = (JSONObject) o;
            for (Object f : entryKey.equalsIgnoreCase(entry.getString("key")) ? entry.getJSONArray("fields")
                    : java.util.List.of()) {
                String type = ((JSONObject) f).getString("type");
                if (type == null || "text".equals(type)) {
                    row.getValues().put(((JSONObject) f).getString("key"), "");
                }
            }
        }
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        // Unlike the platform, deleting a row here fires no delete-row events to the form
        // plug-ins.
        getEntryEntity(entryKey).remove(row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return (DynamicObjectCollection) data.getValues()
                .computeIfAbsent(entryKey, k -> new DynamicObjectCollection(new MainEntityType(k)));
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public void setDataChanged(boolean changed) {
    }

    @Override
    public Object getContextVariable(String name) {
        return context.get(name);
    }

    @Override
    public void putContextVariable(String name, Object value) {
        context.put(name, value);
    }
}
