/** Replacement of the shared tax library's MetadataUtil: the field names of an entity, read from its metadata. */
package kd.taxc.bdtaxr.common.utils.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataUtil {

    /**
     * All fields of the entity, comma-joined: its own fields by name and each entry's fields as
     * "entry.field", e.g. "id,number,entryentity.id,entryentity.seq,entryentity.bizsubname".
     */
    public static String getAllSubFieldString(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicObjectType entryType = type.getAllEntities().get(property.getName());
            if (DynamicObjectCollection.class.equals(property.getPropertyType()) && entryType != null) {
                for (IDataEntityProperty entryProperty : entryType.getProperties()) {
                    fields.add(property.getName() + "." + entryProperty.getName());
                }
            } else {
                fields.add(property.getName());
            }
        }
        return String.join(",", fields);
    }
}
