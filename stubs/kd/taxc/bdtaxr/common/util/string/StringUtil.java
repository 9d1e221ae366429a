/** Replacement of the shared tax library's StringUtil: text checks and joining, handed on to commons-lang3. */
package kd.taxc.bdtaxr.common.util.string;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return StringUtils.isNotEmpty(str);
    }

    public static String join(Object[] array, String separator) {
        return StringUtils.join(array, separator);
    }
}
