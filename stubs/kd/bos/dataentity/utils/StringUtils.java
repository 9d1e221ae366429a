/** Stand-in for the kd.bos platform's kd.bos.dataentity.utils.StringUtils: handed on to commons-lang3. */
package kd.bos.dataentity.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean isNotBlank(String str) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(str);
    }
}
