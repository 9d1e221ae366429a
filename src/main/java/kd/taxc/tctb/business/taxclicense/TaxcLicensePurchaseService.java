package kd.taxc.tctb.business.taxclicense;

import kd.taxc.license.LicenseGroupUtil;

/**
 * 许可购买模式
 */
public class TaxcLicensePurchaseService {

    private TaxcLicensePurchaseService() {
    }

    /**
     * The licence model the purchased version is checked under: "4.0" or "5.0" for those
     * versions, and "3.0" for any other, as the licence checks do.
     */
    public static String getModelType() {
        String version = LicenseGroupUtil.getVersion();
        if (version.startsWith("4")) {
            return "4.0";
        }
        return version.startsWith("5") ? "5.0" : "3.0";
    }
}
