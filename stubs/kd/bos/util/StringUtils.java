/** Stand-in for the kd.bos platform's kd.bos.util.StringUtils: handed on to commons-lang3. */
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(str);
    }
}
