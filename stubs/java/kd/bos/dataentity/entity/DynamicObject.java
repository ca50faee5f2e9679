// Stand-in for the Cosmic platform's data entity (kd.bos.dataentity.entity.DynamicObject): named values of one
// entity row; dotted paths follow reference fields; the getters convert; the fields set since loading are tracked
// so that a save writes only those columns.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.Orm;

public class DynamicObject {
    private final IDataEntityType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> changed = new LinkedHashSet<>();

    public DynamicObject(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object ref = values.get(head);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        if (ref instanceof LocaleString || ref instanceof String) {
            return ref.toString();
        }
        if (ref == null || type == null) {
            return null;
        }
        if ("id".equalsIgnoreCase(rest)) {
            return ref;
        }
        DynamicObject target = Orm.reference(type.getName(), head, ref);
        if (target == null) {
            return null;
        }
        values.put(head, target);
        return target.get(rest);
    }

    public void set(String name, Object value) {
        values.put(name, value);
        changed.add(name);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        if (v instanceof Date) {
            String text = new Timestamp(((Date) v).getTime()).toString();
            return text.endsWith(" 00:00:00.0") ? text.substring(0, 10) : text.replaceAll("\\.0$", "");
        }
        return v == null ? null : v.toString();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0 : new BigDecimal(s).longValue();
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof String && !((String) v).isBlank()) {
            String s = ((String) v).trim();
            return s.length() <= 10 ? java.sql.Date.valueOf(s) : Timestamp.valueOf(s);
        }
        return v instanceof Date ? (Date) v : null;
    }

    /** The values as loaded or set (for the stand-in's save). */
    public Map<String, Object> getValues() {
        return values;
    }

    /** The names set since the object was loaded (for the stand-in's save). */
    public Set<String> getChangedNames() {
        return changed;
    }
}
