/** Replacement of the shared tax library's ServiceResultUtils: the result map (success, code, message, data) of a service call. */
package kd.taxc.bdtaxr.common.utils;

import java.util.HashMap;
import java.util.Map;

public class ServiceResultUtils {

    /**
     * A successful result carrying the data, with no code or message.
     */
    public static Map<String, Object> returnResultHandler(Object data) {
        return returnResultHandler(Boolean.TRUE, null, null, data);
    }

    public static Map<String, Object> returnResultHandler(Boolean success, String code, String message, Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }
}
