/** Replacement of the shared tax library's DyoToDtoUtils: reading ids out of DynamicObjects. */
package kd.taxc.bdtaxr.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DyoToDtoUtils {

    /**
     * The ids (primary keys) of the objects.
     */
    public static List<Long> dyoToLong(DynamicObject[] objects) {
        List<Long> ids = new ArrayList<>();
        if (objects != null) {
            for (DynamicObject object : objects) {
                addLong(ids, object.getPkValue());
            }
        }
        return ids;
    }

    public static List<Long> dyoToLong(DynamicObject[] objects, String field) {
        return dyoToLong(objects == null ? null : Arrays.asList(objects), field);
    }

    /**
     * The value of the field of each object (or query row), as longs; nulls are left out.
     */
    public static List<Long> dyoToLong(List<DynamicObject> objects, String field) {
        List<Long> ids = new ArrayList<>();
        if (objects != null) {
            for (DynamicObject object : objects) {
                addLong(ids, object.get(field));
            }
        }
        return ids;
    }

    /**
     * The value of the field of one object as a long, null for no object.
     */
    public static Long dyoToLong(DynamicObject object, String field) {
        return object == null ? null : toLong(object.get(field));
    }

    /**
     * The ids under each path, keyed by the path as given: idField on the objects themselves, and
     * each of the comma-separated entry paths, where "entry.field" gives that field of every row of
     * the entry and a bare "entry" gives the rows' ids. E.g. (groups, "id", "orgrow.id,entryentity.id")
     * gives {"id": [group ids], "orgrow.id": [orgrow row ids], "entryentity.id": [entryentity row ids]}.
     */
    public static Map<String, List<Long>> dyoToIdMap(DynamicObject[] objects, String idField, String entryPaths) {
        Map<String, List<Long>> result = new LinkedHashMap<>();
        result.put(idField, dyoToLong(objects, idField));
        for (String path : entryPaths.split(",")) {
            String entryPath = path.trim();
            int dot = entryPath.indexOf('.');
            String entry = dot > 0 ? entryPath.substring(0, dot) : entryPath;
            List<Long> ids = new ArrayList<>();
            if (objects != null) {
                for (DynamicObject object : objects) {
                    for (DynamicObject row : object.getDynamicObjectCollection(entry)) {
                        addLong(ids, dot > 0 ? row.get(entryPath.substring(dot + 1)) : row.getPkValue());
                    }
                }
            }
            result.put(entryPath, ids);
        }
        return result;
    }

    private static void addLong(List<Long> ids, Object value) {
        Long id = toLong(value);
        if (id != null) {
            ids.add(id);
        }
    }

    private static Long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? null : Long.valueOf(value.toString().trim());
    }
}
