/*
 * Exposes HzspBusiness queries as service calls that return a result map built by
 * ServiceResultUtils. Each method runs one query and wraps the returned list or map in a success
 * result. If the query throws KDBizException, the error code and message are returned in a failure
 * result and the exception does not propagate. Other exception types are not caught and pass to
 * the caller.
 */
package kd.taxc.tctb.mservice.hzsp;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tctb.business.hzsp.HzspBusiness;
import kd.taxc.tctb.mservice.api.hzsp.HzspBillMService;

public class HzspBillMServiceImpl implements HzspBillMService {
    /**
     * One HzspBusiness instance is created per service object and shared by all five methods.
     */
    HzspBusiness hzspBusiness = new HzspBusiness();

    @Override
    public Map<String, Object> queryHzspBillByBizKey(String billnum) {
        List<Long> result = null;
        try {
            result = hzspBusiness.queryHzspBillByBizKey(billnum);
        } catch (KDBizException e) {
            // The assignment above did not complete, so result is still null here and the failure
            // map carries a null payload.
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryBizBillByHzspKey(String hzspnum) {
        List<Long> result = null;
        try {
            result = hzspBusiness.queryBizBillByHzspKey(hzspnum);
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryHzspRuleByHzspBillType(Long hzspBillTypeId) {
        List<Long> result = null;
        try {
            result = hzspBusiness.queryHzspRuleByHzspBillType(hzspBillTypeId);
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryShareHzspRuleOrgByRuleId(List<Long> ruleids) {
        List<Long> result = null;
        try {
            result = hzspBusiness.queryShareHzspRuleOrgByRuleId(ruleids);
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryBillIsCreateHzspBillByBillIdAndBillKey(List<Long> billIds, String hzspBillKey, List<String> hzspBillStatus) {
        // Unlike the other methods, this payload is a map from bill id to a Boolean, but it goes
        // through the same success and failure wrappers.
        Map<Long, Boolean> result = null;
        try {
            result = hzspBusiness.queryBillIsCreateHzspBillByBillIdAndBillKey(billIds,hzspBillKey,hzspBillStatus);
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE,e.getErrorCode().getCode(),e.getErrorCode().getMessage(),result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }
}
