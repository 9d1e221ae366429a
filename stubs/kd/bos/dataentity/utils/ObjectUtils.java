/** Stand-in for the kd.bos platform's kd.bos.dataentity.utils.ObjectUtils: handed on to commons-lang3. */
package kd.bos.dataentity.utils;

public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True for null, an empty text, collection, map or array.
     */
    public static boolean isEmpty(Object obj) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(obj);
    }
}
