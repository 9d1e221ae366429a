/** Stand-in for the kd.bos platform's DynamicObjectType: an entity, entry or query-row type with its properties. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;

    private final LocaleString displayName;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private final Map<String, DynamicProperty> byName = new HashMap<>();

    private DynamicProperty primaryKey;

    public DynamicObjectType(String name, LocaleString displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * The property of that name, or null.
     */
    public DynamicProperty getProperty(String propertyName) {
        return byName.get(propertyName);
    }

    /**
     * The primary key property ("id"), or null for query-row types.
     */
    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
        byName.put(property.getName(), property);
    }

    public void setPrimaryKey(DynamicProperty property) {
        addProperty(property);
        this.primaryKey = property;
    }
}
