/** Stand-in for the kd.bos platform's DynamicObject: an entity object, entry row or query row typed by its metadata. */
package kd.bos.dataentity.entity;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.annotation.JSONType;
import com.alibaba.fastjson2.writer.ObjectWriter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A reference is kept as the referenced id (or the DynamicObject it was set to) and loaded from
 * the entity store when read. get("a.b") follows a reference (or the first row of an entry);
 * "a.id" gives the referenced id without loading. A new object starts with defaults: 0 for
 * numbers, false, "" for text, null for dates and references, empty entries. In JSON (fastjson) an
 * object is its property values, references as their ids. It knows which properties were set since
 * it was loaded or made new, so that saving it over the stored object writes only those.
 */
@JSONType(serializer = DynamicObject.JsonWriter.class)
public class DynamicObject {

    private final DynamicObjectType type;

    final Map<String, Object> values = new HashMap<>();

    final Set<String> changed = new HashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this(type, true);
    }

    DynamicObject(DynamicObjectType type, boolean withDefaults) {
        this.type = type;
        if (withDefaults) {
            for (IDataEntityProperty property : type.getProperties()) {
                values.put(property.getName(), defaultValue((DynamicProperty) property));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return values.get(pk == null ? "id" : pk.getName());
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return value(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty first = type.getProperty(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (first != null && first.isReference()) {
                Object raw = values.get(first.getName());
                if ("id".equals(rest) && !(raw instanceof DynamicObject)) {
                    return raw;
                }
                DynamicObject target = (DynamicObject) value(first);
                return target == null ? null : target.get(rest);
            }
            if (first != null && first.isEntry()) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value(first);
                return rows == null || rows.isEmpty() ? null : rows.get(0).get(rest);
            }
        }
        throw new IllegalArgumentException("Entity '" + type.getName() + "' has no property '" + name + "'");
    }

    /**
     * Sets a property; the value is converted to the property's type (a reference takes a
     * DynamicObject or an id).
     */
    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Entity '" + type.getName() + "' has no property '" + name + "'");
        }
        values.put(name, convert(property, value));
        changed.add(name);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public long getLong(String name) {
        BigDecimal value = number(get(name));
        return value == null ? 0L : value.longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return number(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && bool(value);
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * A reference held as an id is loaded from the store on first read (null if no such object).
     */
    private Object value(DynamicProperty property) {
        Object raw = values.get(property.getName());
        if (property.isReference() && raw != null && !(raw instanceof DynamicObject)) {
            DynamicObject target = EntityStore.reference(property.getRefEntity(), raw);
            if (target != null) {
                values.put(property.getName(), target);
            }
            return target;
        }
        return raw;
    }

    /**
     * The referenced id of a reference property (also when it holds a DynamicObject).
     */
    Object referenceId(DynamicProperty property) {
        Object raw = values.get(property.getName());
        return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
    }

    private static Object defaultValue(DynamicProperty property) {
        if (property.isEntry()) {
            return new DynamicObjectCollection(property.getEntryType());
        }
        switch (property.getDataType()) {
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "text":
                return "";
            default:
                return null;
        }
    }

    private static Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (property.isReference()) {
                if (value instanceof DynamicObject) {
                    return value;
                }
                return EntityStore.pkOf(property.getRefEntity(), value);
            }
            switch (property.getDataType()) {
                case "long":
                    return number(value).longValue();
                case "integer":
                    return number(value).intValue();
                case "decimal":
                    return number(value);
                case "boolean":
                    return bool(value);
                case "date":
                    return value instanceof Number ? new Date(((Number) value).longValue()) : value;
                case "text":
                    if (value instanceof String) {
                        return value;
                    }
                    return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
                default:
                    return value;
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Cannot set '" + property.getName() + "' (" + property.getDataType()
                    + ") to " + value + ": " + e.getMessage(), e);
        }
    }

    /**
     * A number, a numeric text ("" and blanks count as 0), a boolean (1/0) or a DynamicObject (its
     * pk) as BigDecimal; null stays null.
     */
    private static BigDecimal number(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof DynamicObject) {
            return number(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    private static boolean bool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /** Writes a DynamicObject as its property values (references as ids, entries as row lists). */
    public static final class JsonWriter implements ObjectWriter<DynamicObject> {

        @Override
        public void write(JSONWriter jsonWriter, Object object, Object fieldName, Type fieldType, long features) {
            if (object == null) {
                jsonWriter.writeNull();
                return;
            }
            jsonWriter.writeAny(toMap((DynamicObject) object));
        }

        private static Map<String, Object> toMap(DynamicObject object) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : object.type.getProperties()) {
                DynamicProperty property = (DynamicProperty) p;
                Object value = object.values.get(property.getName());
                if (property.isReference()) {
                    value = object.referenceId(property);
                } else if (value instanceof DynamicObjectCollection) {
                    List<Map<String, Object>> rows = new ArrayList<>();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        rows.add(toMap(row));
                    }
                    value = rows;
                }
                map.put(property.getName(), value);
            }
            return map;
        }
    }
}
