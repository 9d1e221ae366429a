/**
 * Replacement of the shared tax library's licence constants: the licence group (a long id as
 * text) that gates an app in each licence version, "" for an app without one.
 */
package kd.taxc.common.constant;

import java.util.HashMap;
import java.util.Map;

public class LicenseCheckConstant {

    private static final Map<String, String> V3 = new HashMap<>();
    private static final Map<String, String> V4 = new HashMap<>();
    private static final Map<String, String> V5 = new HashMap<>();

    static {
        V3.put("tpo", "3001");
        V3.put("itp", "3002");
        V4.put("tpo", "4001");
        V4.put("itp", "4002");
        V5.put("tpo", "5001");
        V5.put("itp", "5002");
    }

    private LicenseCheckConstant() {
    }

    public static String getV3LicenseByAppid(String appid) {
        return V3.getOrDefault(appid, "");
    }

    public static String getV4LicenseByAppid(String appid) {
        return V4.getOrDefault(appid, "");
    }

    public static String getV5LicenseByAppid(String appid) {
        return V5.getOrDefault(appid, "");
    }
}
