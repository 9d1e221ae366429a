/** Stand-in for the kd.bos platform's QueryServiceHelper: flat query rows from the entity store. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Rows carry the select fields as written ("taxorg", "taxorg.name", "entryentity.x", "a.b as c"
 * named c); a reference selected bare gives its id; one row per entry row when an entry field is
 * selected.
 */
public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return EntityStore.query(entityName, selectFields, filters);
    }

    /**
     * The first row, or null when none.
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return EntityStore.exists(entityName, filters);
    }
}
