/** Stand-in for the kd.bos platform's ORM storage: an in-memory store of DynamicObjects per entity number. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Objects are stored as copies with references as ids and are handed out as fresh copies, so a
 * caller's changes reach the store only through save. Filters see property paths: "a.b" goes
 * through a reference (by id) or an entry (any row may match); a reference compares as its id, an
 * unset long reference as 0. A query gives one flat row per object, or per entry row for each
 * entry whose fields are selected (an object without rows gives one row with nulls there); a
 * filter on a selected entry applies to that row.
 */
public class EntityStore {

    /**
     * All saved data lives only in this static map for the life of the JVM and is shared by every
     * caller; the platform's ORM writes to its database instead, so nothing saved here outlasts
     * the process.
     */
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> DATA = new HashMap<>();

    private EntityStore() {
    }

    /**
     * Stores copies; new objects and entry rows get ids (ids already set are kept), rows without a
     * seq get their position. An object already stored takes only what the copy set (see merge).
     * Answers the given objects.
     */
    public static synchronized Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (!(object.getDataEntityType() instanceof MainEntityType)) {
                throw new IllegalArgumentException("Only entity objects can be saved, not " + object.getDataEntityType().getName());
            }
            MainEntityType type = (MainEntityType) object.getDataEntityType();
            if (isEmptyId(object.getPkValue())) {
                object.values.put(type.getPrimaryKey().getName(), "text".equals(type.getPrimaryKey().getDataType())
                        ? DB.genStringId(type.getName()) : (Object) DB.genLongId(type.getName()));
            }
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty property = (DynamicProperty) p;
                if (!property.isEntry()) {
                    continue;
                }
                DynamicObjectCollection rows = (DynamicObjectCollection) object.values.get(property.getName());
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (isEmptyId(row.values.get("id"))) {
                        row.values.put("id", DB.genLongId(property.getName()));
                    }
                    Object seq = row.values.get("seq");
                    if (seq == null || ((Number) seq).intValue() == 0) {
                        row.values.put("seq", i + 1);
                    }
                }
            }
            Object key = key(type, object.getPkValue());
            DynamicObject stored = table(type.getName()).get(key);
            table(type.getName()).put(key, stored == null ? copy(object, true) : merge(stored, object));
        }
        return objects;
    }

    public static synchronized DynamicObject[] load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(typeOf(entity).getName()).values()) {
            if (matches(stored, filters, null)) {
                result.add(copy(stored, false));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * The objects with these primary keys, in the order given; unknown keys are left out.
     */
    public static synchronized DynamicObject[] load(String entity, Object[] pks) {
        MainEntityType type = typeOf(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject stored = table(entity).get(key(type, pk));
            if (stored != null) {
                result.add(copy(stored, false));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static synchronized boolean exists(String entity, QFilter[] filters) {
        for (DynamicObject stored : table(typeOf(entity).getName()).values()) {
            if (matches(stored, filters, null)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (Iterator<DynamicObject> it = table(typeOf(entity).getName()).values().iterator(); it.hasNext(); ) {
            if (matches(it.next(), filters, null)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /**
     * Flat rows named by the select fields as written ("a.b", or "a.b as x" named x).
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = typeOf(entity);
        List<String[]> fields = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity, type.getDisplayName());
        List<String> selectedEntries = new ArrayList<>();
        for (String field : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String path = parts[0].trim();
            String name = parts.length > 1 ? parts[1].trim() : path;
            DynamicProperty leaf = leafProperty(type, path);
            String dataType = leaf.isReference() ? pkDataType(leaf.getRefEntity()) : leaf.getDataType();
            rowType.addProperty(new DynamicProperty(name, dataType, leaf.getDisplayName()));
            fields.add(new String[]{path, name});
            DynamicProperty first = type.getProperty(path.split("\\.")[0]);
            if (first.isEntry() && !selectedEntries.contains(first.getName())) {
                selectedEntries.add(first.getName());
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject stored : table(entity).values()) {
            for (Map<String, DynamicObject> fixed : rowCombinations(stored, selectedEntries, 0, new HashMap<>())) {
                if (!matches(stored, filters, fixed)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType, false);
                for (String[] field : fields) {
                    row.values.put(field[1], first(values(stored, field[0], fixed)));
                }
                result.add(row);
            }
        }
        return result;
    }

    /**
     * A copy of the stored object with this id, or null.
     */
    static synchronized DynamicObject reference(String entity, Object id) {
        DynamicObject stored = stored(entity, id);
        return stored == null ? null : copy(stored, false);
    }

    /**
     * An id in the primary-key type of the entity (Long for long keys, text otherwise).
     */
    static Object pkOf(String entity, Object id) {
        if (!hasMetadata(entity)) {
            return id instanceof Number ? (Object) ((Number) id).longValue() : id;
        }
        return key(typeOf(entity), id);
    }

    private static DynamicObject stored(String entity, Object id) {
        if (isEmptyId(id) || !hasMetadata(entity)) {
            return null;
        }
        return table(entity).get(key(typeOf(entity), id));
    }

    private static MainEntityType typeOf(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object key(MainEntityType type, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null) {
            return null;
        }
        if ("text".equals(type.getPrimaryKey().getDataType())) {
            return pk.toString();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    private static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
                || (id instanceof String && ((String) id).trim().isEmpty());
    }

    /**
     * "text" or "long"; an entity without metadata counts as long.
     */
    private static String pkDataType(String entity) {
        return hasMetadata(entity) ? typeOf(entity).getPrimaryKey().getDataType() : "long";
    }

    private static boolean hasMetadata(String entity) {
        try {
            typeOf(entity);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Copies values; entry rows are copied too. For storing, references become ids.
     */
    private static DynamicObject copy(DynamicObject source, boolean forStore) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType(), false);
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            Object value = source.values.get(property.getName());
            if (property.isReference()) {
                value = forStore ? source.referenceId(property) : value;
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getEntryType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, forStore));
                }
                value = rows;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            copy.values.put(property.getName(), value);
        }
        return copy;
    }

    /**
     * The stored object with the properties that the copy set; the copy's entry rows, each one
     * already stored (by id) merged the same way, new ones whole.
     */
    private static DynamicObject merge(DynamicObject stored, DynamicObject source) {
        DynamicObject result = copy(source, true);
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (((DynamicProperty) p).isEntry()) {
                Map<Object, DynamicObject> storedRows = new HashMap<>();
                for (DynamicObject row : (DynamicObjectCollection) stored.values.get(name)) {
                    storedRows.put(row.values.get("id"), row);
                }
                DynamicObjectCollection rows = (DynamicObjectCollection) result.values.get(name);
                DynamicObjectCollection sourceRows = (DynamicObjectCollection) source.values.get(name);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject storedRow = storedRows.get(rows.get(i).values.get("id"));
                    if (storedRow != null) {
                        rows.set(i, merge(storedRow, sourceRows.get(i)));
                    }
                }
            } else if (!source.changed.contains(name)) {
                result.values.put(name, stored.values.get(name));
            }
        }
        return result;
    }

    private static boolean matches(DynamicObject stored, QFilter[] filters, Map<String, DynamicObject> fixed) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.matches(path -> values(stored, path, fixed))) {
                return false;
            }
        }
        return true;
    }

    private static List<Object> values(DynamicObject object, String path, Map<String, DynamicObject> fixed) {
        return values(object, path.split("\\."), 0, fixed, path);
    }

    /**
     * The values a path reaches from an object: one, or one per entry row passed through (the
     * fixed row where the entry is selected in a query).
     */
    private static List<Object> values(DynamicObject object, String[] segments, int index, Map<String, DynamicObject> fixed, String path) {
        DynamicProperty property = object.getDataEntityType().getProperty(segments[index]);
        if (property == null) {
            throw new IllegalArgumentException("Entity '" + object.getDataEntityType().getName() + "' has no property '"
                    + segments[index] + "' (path '" + path + "')");
        }
        boolean last = index == segments.length - 1;
        if (property.isEntry()) {
            if (last) {
                throw new IllegalArgumentException("Path '" + path + "' ends at entry '" + property.getName() + "'");
            }
            List<DynamicObject> rows;
            if (fixed != null && fixed.containsKey(property.getName())) {
                rows = Collections.singletonList(fixed.get(property.getName()));
            } else {
                rows = (DynamicObjectCollection) object.values.get(property.getName());
            }
            List<Object> result = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (row == null) {
                    result.add(null);
                } else {
                    result.addAll(values(row, segments, index + 1, null, path));
                }
            }
            return result;
        }
        if (property.isReference()) {
            Object id = object.referenceId(property);
            if (id == null && !"text".equals(pkDataType(property.getRefEntity()))) {
                id = 0L;
            }
            if (last || ("id".equals(segments[index + 1]) && index + 1 == segments.length - 1)) {
                return Collections.singletonList(id);
            }
            DynamicObject target = stored(property.getRefEntity(), id);
            if (target == null) {
                return Collections.singletonList(null);
            }
            return values(target, segments, index + 1, null, path);
        }
        if (!last) {
            throw new IllegalArgumentException("Path '" + path + "': '" + property.getName() + "' is neither a reference nor an entry");
        }
        return Collections.singletonList(object.values.get(property.getName()));
    }

    private static DynamicProperty leafProperty(DynamicObjectType type, String path) {
        String[] segments = path.split("\\.");
        DynamicObjectType current = type;
        DynamicProperty property = null;
        for (int i = 0; i < segments.length; i++) {
            property = current.getProperty(segments[i]);
            if (property == null) {
                throw new IllegalArgumentException("Entity '" + current.getName() + "' has no property '" + segments[i]
                        + "' (path '" + path + "')");
            }
            if (i < segments.length - 1) {
                if (property.isEntry()) {
                    current = property.getEntryType();
                } else if (property.isReference()) {
                    current = typeOf(property.getRefEntity());
                } else {
                    throw new IllegalArgumentException("Path '" + path + "': '" + segments[i] + "' is neither a reference nor an entry");
                }
            }
        }
        return property;
    }

    private static List<Map<String, DynamicObject>> rowCombinations(DynamicObject stored, List<String> entries, int index,
            Map<String, DynamicObject> current) {
        if (index == entries.size()) {
            return Collections.singletonList(new HashMap<>(current));
        }
        String entry = entries.get(index);
        List<DynamicObject> rows = new ArrayList<>((DynamicObjectCollection) stored.values.get(entry));
        if (rows.isEmpty()) {
            rows.add(null);
        }
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            current.put(entry, row);
            result.addAll(rowCombinations(stored, entries, index + 1, current));
        }
        current.remove(entry);
        return result;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }
}
