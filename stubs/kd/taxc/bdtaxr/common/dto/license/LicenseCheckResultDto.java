/** Replacement of the shared tax library's licence check result: the org, whether it holds the licence, and why not. */
package kd.taxc.bdtaxr.common.dto.license;

public class LicenseCheckResultDto {

    private Long orgId;

    private Boolean hasLicense;

    private String msg;

    public LicenseCheckResultDto(Long orgId, Boolean hasLicense, String msg) {
        this.orgId = orgId;
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
