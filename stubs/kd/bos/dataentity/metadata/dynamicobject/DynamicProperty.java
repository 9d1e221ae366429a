/** Stand-in for the kd.bos platform's DynamicProperty: a field, base-data reference or entry collection of an entity. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The data type is one of the metadata words text, long, integer, decimal, date, boolean; a
 * reference names the entity it refers to; an entry collection has its row type.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private final String dataType;

    private final LocaleString displayName;

    private final String refEntity;

    private final DynamicObjectType entryType;

    /**
     * A plain field of the given data type.
     */
    public DynamicProperty(String name, String dataType, LocaleString displayName) {
        this(name, dataType, displayName, null, null);
    }

    protected DynamicProperty(String name, String dataType, LocaleString displayName, String refEntity,
            DynamicObjectType entryType) {
        this.name = name;
        this.dataType = dataType;
        this.displayName = displayName;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    /**
     * A base-data reference to the entity refEntity.
     */
    public static DynamicProperty reference(String name, String refEntity, LocaleString displayName) {
        return new DynamicProperty(name, "reference", displayName, refEntity, null);
    }

    /**
     * An entry collection whose rows are of entryType.
     */
    public static DynamicProperty entry(String name, DynamicObjectType entryType, LocaleString displayName) {
        return new DynamicProperty(name, "entry", displayName, null, entryType);
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (dataType) {
            case "long":
                return long.class;
            case "integer":
                return int.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
                return Date.class;
            case "boolean":
                return boolean.class;
            case "reference":
                return DynamicObject.class;
            case "entry":
                return DynamicObjectCollection.class;
            default:
                return String.class;
        }
    }

    /** The metadata data-type word (text, long, ..., "reference" or "entry"). */
    public String getDataType() {
        return dataType;
    }

    public boolean isReference() {
        return refEntity != null;
    }

    /** The referenced entity number (references only). */
    public String getRefEntity() {
        return refEntity;
    }

    public boolean isEntry() {
        return entryType != null;
    }

    /** The row type (entry collections only). */
    public DynamicObjectType getEntryType() {
        return entryType;
    }
}
