/** Stand-in for the kd.bos platform's MetadataServiceHelper: entity metadata by number. */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    /**
     * The entity's metadata, null for an entity without metadata.
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
