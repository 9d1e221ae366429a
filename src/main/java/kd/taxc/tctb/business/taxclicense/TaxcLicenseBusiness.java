package kd.taxc.tctb.business.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.license.LicenseCheckQueryDto;
import kd.taxc.bdtaxr.common.dto.license.LicenseCheckResultDto;
import kd.taxc.license.LicenseGroupUtil;
import kd.taxc.tctb.mservice.api.license.LicenseCheckService;
import kd.taxc.tctb.mservice.license.LicenseCheckServiceImpl;

/**
 * 税务云许可：组织许可校验、按应用取组织与集团许可交给 LicenseCheckServiceImpl，
 * 灰度许可与境外税务许可问许可服务。
 */
public class TaxcLicenseBusiness {

    private static final LicenseCheckService LICENSE_CHECK_SERVICE = new LicenseCheckServiceImpl();

    private TaxcLicenseBusiness() {
    }

    /** The org holds the licence unless the check blocks it ("code" "true"), whose "failInfo" is the message. */
    public static LicenseCheckResultDto check(LicenseCheckQueryDto queryDto, String appId) {
        Map<String, String> result = LICENSE_CHECK_SERVICE.check(queryDto.getOrgId(), appId);
        return new LicenseCheckResultDto(queryDto.getOrgId(), !"true".equals(result.get("code")), result.get("failInfo"));
    }

    /** One result per query, in order: an org the batch check marks TRUE is blocked, any other holds the licence. */
    public static List<LicenseCheckResultDto> checkBatch(List<LicenseCheckQueryDto> queryDtos, String appId) {
        List<Long> orgIds = queryDtos.stream().map(LicenseCheckQueryDto::getOrgId).collect(Collectors.toList());
        Map<Long, Boolean> blocked = LICENSE_CHECK_SERVICE.checkBatch(orgIds, appId);
        return orgIds.stream().map(orgId -> new LicenseCheckResultDto(orgId, !Boolean.TRUE.equals(blocked.get(orgId)), null))
                .collect(Collectors.toList());
    }

    public static List<Long> getOrgByAppId(String appId, String licensestatus) {
        return LICENSE_CHECK_SERVICE.getOrgByAppId(appId, licensestatus);
    }

    public static LicenseCheckResult checkTxftPerformGroup(String appId) {
        return SerializationUtils.fromJsonString(LICENSE_CHECK_SERVICE.checkTxftPerformGroup(appId), LicenseCheckResult.class);
    }

    /** "version": the licensed version ("" when none is known). */
    public static Map<String, Object> getTaxcLicenseInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("version", LicenseGroupUtil.getVersion());
        return info;
    }

    /** The oversea tax licence of the org is asked of the licence server. */
    public static LicenseCheckResultDto checkOverseaTaxLicense(Long taxOrgId, Long taxationSysId, Long taxCategoryId, String operateKey) {
        LicenseCheckResult result = LicenseGroupUtil.checkOverseaTaxPerformGroup();
        return new LicenseCheckResultDto(taxOrgId, result.getHasLicense(), result.getMsg());
    }

    public static boolean checkGrayLicense(String appId) {
        return LicenseGroupUtil.checkGrayPerformGroup(appId).getHasLicense();
    }

    /**
     * Each org / taxation-system row (its org under "orgId") gets "canBeDelete": false while the
     * org holds an activated licence (tctb_license_from status "B"), true otherwise.
     */
    public static List<Map<String, Object>> checkLicenseCanBeDelete(List<Map<String, Object>> orgTaxsysInfoList) {
        List<Long> orgIds = orgTaxsysInfoList.stream().map(info -> Long.valueOf(String.valueOf(info.get("orgId"))))
                .collect(Collectors.toList());
        Set<Long> activated = QueryServiceHelper.query("tctb_license_from", "orgid", new QFilter[]{
                new QFilter("orgid", "in", orgIds), new QFilter("licensestatus", "=", "B")})
                .stream().map(row -> row.getLong("orgid")).collect(Collectors.toSet());
        for (int i = 0; i < orgIds.size(); i++) {
            orgTaxsysInfoList.get(i).put("canBeDelete", !activated.contains(orgIds.get(i)));
        }
        return orgTaxsysInfoList;
    }
}
