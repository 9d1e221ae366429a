/**
 * Replacement of the shared tax library's licence constants: the licence group (a long id as
 * text) that gates an app in each licence version. Every named app is gated, so each check of one
 * goes to the licence server; an empty or null app id has no group ("").
 */
package kd.taxc.common.constant;

public class LicenseCheckConstant {

    private LicenseCheckConstant() {
    }

    public static String getV3LicenseByAppid(String appid) {
        return group(appid, "3001");
    }

    public static String getV4LicenseByAppid(String appid) {
        return group(appid, "4001");
    }

    public static String getV5LicenseByAppid(String appid) {
        return group(appid, "5001");
    }

    private static String group(String appid, String group) {
        return appid == null || appid.isEmpty() ? "" : group;
    }
}
