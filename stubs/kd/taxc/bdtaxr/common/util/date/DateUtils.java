/** Replacement of the shared tax library's DateUtils (bdtaxr): parsing text into dates, as the common DateUtils does. */
package kd.taxc.bdtaxr.common.util.date;

import java.util.Date;

public class DateUtils {

    public static Date stringToDate(String str, String pattern) {
        return kd.taxc.common.util.DateUtils.stringToDate(str, pattern);
    }
}
