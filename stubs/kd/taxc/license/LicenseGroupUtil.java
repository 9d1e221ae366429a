/**
 * Replacement of the shared tax library's licence group checks. It stands for a licence server
 * that grants nothing: every check answers no licence with its message, and no licensed version is
 * known. Nothing (setting, date, key) lets a check pass.
 */
package kd.taxc.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseGroupUtil {

    private LicenseGroupUtil() {
    }

    /** The licensed product version: none is known, so "". */
    public static String getVersion() {
        return "";
    }

    public static LicenseCheckResult checkTAXBPerformGroup(String appid) {
        return refuse(appid);
    }

    public static LicenseCheckResult checkTxftPerformGroup() {
        return refuse(ResManager.loadKDString("计提底稿服务", "LicenseGroupUtil_1", "taxc-tctb-mservice"));
    }

    public static LicenseCheckResult checkTxcdPerformGroup() {
        return refuse(ResManager.loadKDString("税企直连", "LicenseGroupUtil_2", "taxc-tctb-mservice"));
    }

    public static LicenseCheckResult checkGrayPerformGroup(String appid) {
        return refuse(appid);
    }

    public static LicenseCheckResult checkOverseaTaxPerformGroup() {
        return refuse(ResManager.loadKDString("境外税务", "LicenseGroupUtil_3", "taxc-tctb-mservice"));
    }

    private static LicenseCheckResult refuse(String what) {
        return new LicenseCheckResult(Boolean.FALSE, String.format(ResManager.loadKDString("“%s”未获得许可，请联系管理员购买。", "LicenseGroupUtil_0", "taxc-tctb-mservice"), what));
    }
}
