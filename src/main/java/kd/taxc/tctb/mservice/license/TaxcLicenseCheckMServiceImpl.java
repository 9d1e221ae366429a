/*
 * Exposes license checks as a service: each method checks its required arguments, then hands the
 * work to TaxcLicenseBusiness or TaxcLicensePurchaseService. The methods that return maps wrap
 * their data with ServiceResultUtils.returnResultHandler. In getOrgByAppId, checkTxftPerformGroup
 * and getTaxcLicenseInfo, a KDBizException, whether from the null check or the business call, is
 * caught and turned into a failure result carrying its error code, message and whatever data was
 * built. check instead lets its validation exceptions reach the caller, while checkBatch and
 * checkOverseaTaxLicense pass their arguments straight through.
 */
package kd.taxc.tctb.mservice.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.taxc.bdtaxr.common.dto.license.LicenseCheckQueryDto;
import kd.taxc.bdtaxr.common.dto.license.LicenseCheckResultDto;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseBusiness;
import kd.taxc.tctb.business.taxclicense.TaxcLicensePurchaseService;
import kd.taxc.tctb.mservice.api.license.TaxcLicenseCheckMService;

/**
 * 许可校验服务
 */
public class TaxcLicenseCheckMServiceImpl implements TaxcLicenseCheckMService {
    /**
     * 校验单个组织的许可，组织ID与应用编码不能为空
     */
    @Override
    public LicenseCheckResultDto check(LicenseCheckQueryDto queryDto, String appId) {

        /* 组织ID非空检验 */
        if (null == queryDto.getOrgId()) {
            // queryDto is dereferenced here without a check, so a null queryDto fails with a
            // NullPointerException rather than this business error.
            throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getMessage()));
        }

        /* 应用编码非空校验 */
        if (null == appId) {
            // The org check runs first, so when both the org ID and appId are missing the caller
            // sees the org-ID error.
            throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getMessage()));
        }

        /* 校验单个组织 */
        return TaxcLicenseBusiness.check(queryDto, appId);
    }

    /**
     * 批量校验组织的许可
     */
    @Override
    public List<LicenseCheckResultDto> checkBatch(List<LicenseCheckQueryDto> queryDtos, String appId) {

        /* 校验多个组织 */
        return TaxcLicenseBusiness.checkBatch(queryDtos, appId);
    }

    /**
     * 根据应用编码和许可状态获取组织ID
     */
    @Override
    public Map<String, Object> getOrgByAppId(String appId, String licensestatus) {
        // Stays null when the appId check throws, so the failure result then carries null data.
        List<Long> result = null;
        try {
            /*   非空检验  */
            if (null == appId) {
                throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getMessage()));
            }
            result = TaxcLicenseBusiness.getOrgByAppId(appId, licensestatus);
        } catch (KDBizException e) {
            // Only KDBizException is converted to a failure result; any other exception type from
            // the business call reaches the caller.
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * 校验集团许可，返回集团ID、是否有许可及提示信息
     */
    @Override
    public Map<String, Object> checkTxftPerformGroup(String appId) {

        // Declared before the try so the failure branch can still return it; it is empty when the
        // appId check or the business call throws.
        Map<String, Object> map = new HashMap<>();

        try {
            /*   非空检验  */
            if (null == appId) {
                throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getMessage()));
            }

            LicenseCheckResult result = TaxcLicenseBusiness.checkTxftPerformGroup(appId);
            // The keys groupIDs, hasLicense and msg form the shape of the returned data.
            map.put("groupIDs", result.getGroupIDs());
            map.put("hasLicense", result.getHasLicense());
            map.put("msg", result.getMsg());

        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), map);
        }
        return ServiceResultUtils.returnResultHandler(map);
    }

    /**
     * 获取许可信息
     */

    @Override
    public Map<String, Object>getTaxcLicenseInfo() {
        Map<String, Object> map = new HashMap<>();
        try {
            // Entries are copied into a local map, so that on failure an empty map is returned
            // instead of the business layer's map.
            map.putAll(TaxcLicenseBusiness.getTaxcLicenseInfo());
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), map);
        }
        return ServiceResultUtils.returnResultHandler(map);
    }


    /**
     * 校验境外税务许可
     *
     * @param taxOrgId      税务组织ID
     * @param taxationSysId 税收制度ID
     * @param taxCategoryId 税种ID
     * @param operateKey    操作标识
     *
     * @return LicenseCheckResultDto
     */
    @Override
    public LicenseCheckResultDto checkOverseaTaxLicense(Long taxOrgId, Long taxationSysId, Long taxCategoryId, String operateKey) {
        // No argument is checked here; null IDs or operateKey go straight to the business layer.
        return TaxcLicenseBusiness.checkOverseaTaxLicense(taxOrgId, taxationSysId, taxCategoryId, operateKey);
    }

    @Override
    public Map<String, Object> getModelType() {
        // This method has no try block, so a KDBizException from getModelType propagates instead
        // of becoming a failure result.
        return ServiceResultUtils.returnResultHandler(TaxcLicensePurchaseService.getModelType());
    }
}
