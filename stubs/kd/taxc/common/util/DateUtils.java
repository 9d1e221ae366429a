/** Replacement of the shared tax library's DateUtils: parsing text into dates. */
package kd.taxc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class DateUtils {

    /**
     * Parses the text with the pattern, e.g. "yyyy-MM-dd". Blank or unparsable text gives null.
     */
    public static Date stringToDate(String str, String pattern) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(str.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
