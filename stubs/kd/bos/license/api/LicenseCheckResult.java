/** Stand-in for the kd.bos platform's LicenseCheckResult: whether a licence check passed, its message and licensed groups. */
package kd.bos.license.api;

import java.util.ArrayList;
import java.util.List;

public class LicenseCheckResult {

    private Boolean hasLicense;

    private String msg;

    private List<Long> groupIDs = new ArrayList<>();

    public LicenseCheckResult() {
    }

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public void setHasLicense(Boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<Long> getGroupIDs() {
        return groupIDs;
    }

    public void setGroupIDs(List<Long> groupIDs) {
        this.groupIDs = groupIDs;
    }
}
