/** Stand-in for the kd.bos platform's SaveServiceHelper: saves entity objects into the entity store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /**
     * New objects and entry rows get ids (an id already set is kept); answers the saved objects.
     */
    public static Object[] save(DynamicObject[] dataEntities) {
        return EntityStore.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
    }
}
