/** Replacement of the shared tax library's BigDecimalUtil: converting numbers and numeric text to BigDecimal. */
package kd.taxc.common.util;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class BigDecimalUtil {

    /**
     * Null or blank gives zero; a BigDecimal is returned as is; other numbers and numeric text are
     * converted.
     */
    public static BigDecimal toBigDecimal(Object obj) {
        if (obj == null || StringUtils.isBlank(obj.toString())) {
            return BigDecimal.ZERO;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        return new BigDecimal(obj.toString().trim());
    }
}
