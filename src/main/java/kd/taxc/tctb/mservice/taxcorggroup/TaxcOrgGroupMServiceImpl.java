/*
 * Exposes tax organisation group queries as a service, where each method wraps one
 * TaxcOrgGroupBusiness call and returns the map built by ServiceResultUtils. Query results are
 * first reduced by DyoToDtoUtils to plain Long ids or id maps, so callers never receive entity
 * objects. A KDBizException raised inside a method becomes a failure result carrying its error
 * code and message. Any other exception propagates to the caller. The class keeps no state between
 * calls.
 */
package kd.taxc.tctb.mservice.taxcorggroup;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.utils.DyoToDtoUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tctb.business.orggroup.TaxcOrgGroupBusiness;
import kd.taxc.tctb.mservice.api.orggroup.TaxcOrgGroupMService;

/**
 * 组织关系相关服务接口实现类
 */

public class TaxcOrgGroupMServiceImpl implements TaxcOrgGroupMService {

	/**
	 * Rejects a null orgId by throwing inside the try, so the same method catches it and returns a
	 * failure result with TAXC_ORG_ID_IS_NULL_CODE and a FALSE payload.
	 */
	@Override
	public Map<String, Object> isFzjg(Long orgId, String taxType, String summaryway,Date effectdate,Date invaliddate, String status) {
		Boolean result = Boolean.FALSE;
		try {
			if (null == orgId) {
				throw new KDBizException(
						new ErrorCode(TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getMessage()));
			}
			result = TaxcOrgGroupBusiness.isFzjg(orgId, taxType, summaryway,effectdate,invaliddate,status);
		} catch (KDBizException e) {
			// Only KDBizException is turned into a result here; result is still FALSE, because the
			// business call either never ran or threw before assigning.
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * Uses the same null-orgId guard as isFzjg, so a missing organisation yields a failure result
	 * instead of reaching the business check.
	 */
	@Override
	public Map<String, Object> checkOrgDeclaration(Long orgId, String taxType, String declaration, Date effectdate, Date invaliddate, String status) {
		Boolean result = Boolean.FALSE;
		try {
			if (null == orgId) {
				throw new KDBizException(
						new ErrorCode(TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getMessage()));
			}
			result = TaxcOrgGroupBusiness.checkOrgDeclaration(orgId, taxType, declaration, effectdate, invaliddate, status);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * Has no null check on orgId, unlike the two boolean methods, so any validation of the
	 * arguments is left to TaxcOrgGroupBusiness.queryOrgGroup.
	 */
	@Override
	public Map<String, Object> queryOrgGroupByDeclaration(Long orgId, String declaration, String taxType, String status) {
		Map<String, List<Long>> result = null;
		try {
			// The matching group records are reduced to a Map<String, List<Long>> using the "id"
			// field and the "orgrow.id,entryentity.id" paths; the same conversion recurs in the
			// other map-returning methods.
			result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroup(orgId, declaration, taxType, status),"id","orgrow.id,entryentity.id");
		} catch (KDBizException e) {
			// In this branch result is always null, since the assignment in the try never
			// completes once the business call throws.
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}


	/**
	 * Queries by tax type and validity window only, with no organisation filter passed to the
	 * business layer.
	 */
	@Override
	public Map<String, Object> queryOrgGroupByTaxTypeWithValidDate(String taxType,Date effectdate, Date invaliddate, String status) {
		Map<String, List<Long>> result = null;
		try {
			result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroup(taxType,effectdate,invaliddate,status),"id","orgrow.id,entryentity.id");
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object>  queryOrgGroupByOrgIdAndTaxTypeWithValidDate(Long orgId,String taxType,Date effectdate, Date invaliddate,String status) {
		Map<String,List<Long>> result = null;
		try {
			result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroupByOrgIdAndTaxType(orgId,taxType,effectdate,invaliddate,status),"id","orgrow.id,entryentity.id");
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * This overload passes no status to the business query, unlike the five-argument version
	 * above.
	 */
	@Override
	public Map<String, Object> queryOrgGroupByOrgIdAndTaxTypeWithValidDate(Long orgId, String taxType, Date effectdate,  Date invaliddate) {
		Map<String,List<Long>> result = null;
		try {
			result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroupByOrgIdAndTaxType(orgId,taxType,effectdate,invaliddate),"id","orgrow.id,entryentity.id");
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * Returns a flat List<Long> of group ids read from the "id" field, rather than the id map
	 * produced by the methods above.
	 */
	@Override
	public Map<String, Object> queryOrgGroupByIds(List<Long> ids,String status) {
		List<Long> result = null;
		try {
			result = DyoToDtoUtils.dyoToLong(TaxcOrgGroupBusiness.queryOrgGroupByIds(ids,status),"id");
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryOrgGroupByOrgIds(List<Long> orgIds) {
		List<Long> result = null;
		try {
			result = DyoToDtoUtils.dyoToLong(TaxcOrgGroupBusiness.queryOrgGroupByOrgIds(orgIds),"id");
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * Here dyoToLong yields a single Long, so the success payload is one id or whatever the
	 * utility returns when nothing matches the number.
	 */
	@Override
	public Map<String, Object>  queryOrgGroupByNumber(String number) {
		Long result = null;
		try {
			result = DyoToDtoUtils.dyoToLong(TaxcOrgGroupBusiness.queryOrgGroupByNumber(number),"id");
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * Filters by a list of group ids plus a declaration value and returns the same id-map shape as
	 * queryOrgGroupByDeclaration.
	 */
	@Override
	public Map<String, Object> queryOrgGroupByIdsAndDeclaration(List<Long> ids, String declaration) {
		Map<String,List<Long>> result = null;
        try {
            result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroupByIdsAndDeclaration(ids,declaration),"id","orgrow.id,entryentity.id");
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * Filters on summaryorgtype instead of tax type, with the same validity window and status
	 * arguments as the tax-type variant.
	 */
	@Override
	public Map<String, Object> queryOrgGroupByOrgIdAndSummaryorgtypeWithValidDate(Long orgId, String summaryorgtype, Date effectdate, Date invaliddate, String status) {
		Map<String, List<Long>> result = null;
        try {
            result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroupByOrgIdAndSummaryorgtype(orgId,summaryorgtype,effectdate,invaliddate,status),"id","orgrow.id,entryentity.id");
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryOrgGroupByDeclarationWithValidDate(Long orgId,String taxType,String declaration, Date effectdate, Date invaliddate,String status) {
		Map<String, List<Long>> result = null;
		try {
			result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroup(orgId,taxType,declaration,effectdate,invaliddate,status),"id","orgrow.id,entryentity.id");
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryOrgGroupByOrgIdWithValidDate(Long orgId, Date effectdate, Date invaliddate, String status) {
		Map<String,List<Long>> result = null;
		try {
			result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroup(orgId,effectdate,invaliddate,status),"id","orgrow.id,entryentity.id");
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * isStepsummary is a primitive boolean, so callers must always choose a value; orgIds is
	 * passed through unchecked.
	 */
	@Override
	public Map<String, Object> queryOrgGroupForMultiDimension(List<Long> orgIds, String taxType, String summarypurpose, boolean isStepsummary, Date effectdate, Date invaliddate){
		List<Long> result = null;
		try {
			// dyoToLong is called here without a field name, unlike every other conversion in this
			// class.
			result = DyoToDtoUtils.dyoToLong(TaxcOrgGroupBusiness.queryOrgGroupForMultiDimension(orgIds,taxType,summarypurpose,isStepsummary,effectdate,invaliddate));
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}
}
