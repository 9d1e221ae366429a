/** Stand-in for the kd.bos platform's MainEntityType: the metadata of an entity (bill or base data). */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final Map<String, DynamicObjectType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String number, LocaleString displayName) {
        super(number, displayName);
        allEntities.put(number, this);
    }

    /**
     * The entity itself and its entries, keyed by number.
     */
    public Map<String, DynamicObjectType> getAllEntities() {
        return allEntities;
    }
}
