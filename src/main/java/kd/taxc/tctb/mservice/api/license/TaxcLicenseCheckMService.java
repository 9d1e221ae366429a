/*
 * Declares licence checks in two styles. check, checkBatch and checkOverseaTaxLicense answer with
 * LicenseCheckResultDto, while the rest answer with a result map carrying success, data and, on
 * failure, an error code such as the one for a null app id.
 */
package kd.taxc.tctb.mservice.api.license;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.license.LicenseCheckQueryDto;
import kd.taxc.bdtaxr.common.dto.license.LicenseCheckResultDto;

/**
 * 许可校验服务（DTO 与结果 Map 形式）
 */
public interface TaxcLicenseCheckMService {

    LicenseCheckResultDto check(LicenseCheckQueryDto queryDto, String appId);

    List<LicenseCheckResultDto> checkBatch(List<LicenseCheckQueryDto> queryDtos, String appId);

    Map<String, Object> getOrgByAppId(String appId, String licensestatus);

    Map<String, Object> checkTxftPerformGroup(String appId);

    Map<String, Object> getTaxcLicenseInfo();

    LicenseCheckResultDto checkOverseaTaxLicense(Long taxOrgId, Long taxationSysId, Long taxCategoryId, String operateKey);

    Map<String, Object> getModelType();
}
