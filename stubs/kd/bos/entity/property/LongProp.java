/** Stand-in for the kd.bos platform's LongProp: a long property, e.g. a long primary key. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {

    public LongProp(String name, LocaleString displayName) {
        super(name, "long", displayName);
    }
}
