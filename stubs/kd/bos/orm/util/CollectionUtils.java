/** Stand-in for the kd.bos platform's kd.bos.orm.util.CollectionUtils: handed on to commons-collections. */
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> coll) {
        return org.apache.commons.collections.CollectionUtils.isEmpty(coll);
    }
}
