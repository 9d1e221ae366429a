/** Stand-in for the kd.bos platform's BusinessDataServiceHelper: new and loaded entity objects from the entity store. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Loads give whole objects whatever the select fields: references load as DynamicObjects when
 * read, entries as collections.
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.load(entityName, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.load(type.getName(), pks);
    }

    /**
     * The object with that primary key, or null.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] objects = EntityStore.load(entityName, new Object[]{pk});
        return objects.length == 0 ? null : objects[0];
    }

    /**
     * The first object that meets the filters, or null.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = EntityStore.load(entityName, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }
}
