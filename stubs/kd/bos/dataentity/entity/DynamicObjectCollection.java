/** Stand-in for the kd.bos platform's DynamicObjectCollection: entry rows or query rows, typed. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /**
     * Adds a new row of the collection's type (with default values) and returns it.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
