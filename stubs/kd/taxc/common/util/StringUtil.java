/** Replacement of the shared tax library's StringUtil: text checks and joining, handed on to commons-lang3. */
package kd.taxc.common.util;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    /** The platform keeps an empty text column as a single space, so blank text counts as empty. */
    public static boolean isEmpty(String str) {
        return StringUtils.isBlank(str);
    }

    public static String join(Object[] array, String separator) {
        return StringUtils.join(array, separator);
    }
}
