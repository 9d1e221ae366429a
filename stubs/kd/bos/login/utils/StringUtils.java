/** Stand-in for the kd.bos platform's kd.bos.login.utils.StringUtils: handed on to commons-lang3. */
package kd.bos.login.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotBlank(String str) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(str);
    }
}
