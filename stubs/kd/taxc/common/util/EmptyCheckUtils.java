/** Replacement of the shared tax library's EmptyCheckUtils: emptiness of text, collections, maps and arrays. */
package kd.taxc.common.util;

import org.apache.commons.lang3.ObjectUtils;

public class EmptyCheckUtils {

    /**
     * True for null, empty text, an empty collection or map, and an array of length 0.
     */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
