/** Stand-in for the kd.bos platform's DeleteServiceHelper: deletes entity objects from the entity store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /**
     * Deletes the objects that meet the filters; answers how many.
     */
    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
