/** Replacement of the shared tax library's licence check query: the org to check. */
package kd.taxc.bdtaxr.common.dto.license;

public class LicenseCheckQueryDto {

    private Long orgId;

    public LicenseCheckQueryDto(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
