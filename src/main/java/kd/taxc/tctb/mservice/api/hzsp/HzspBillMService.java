/*
 * Declares lookups between business bills, hzsp bills, bill types, rules and share orgs; each
 * answers with a result map that HzspBillJobsTest reads through its success, data and code keys.
 */
package kd.taxc.tctb.mservice.api.hzsp;

import java.util.List;
import java.util.Map;

/**
 * hzsp 单据服务接口：结果为 ServiceResultUtils 的结果 map。
 */
public interface HzspBillMService {

    Map<String, Object> queryHzspBillByBizKey(String billnum);

    Map<String, Object> queryBizBillByHzspKey(String hzspnum);

    Map<String, Object> queryHzspRuleByHzspBillType(Long hzspBillTypeId);

    Map<String, Object> queryShareHzspRuleOrgByRuleId(List<Long> ruleids);

    Map<String, Object> queryBillIsCreateHzspBillByBillIdAndBillKey(List<Long> billIds, String hzspBillKey, List<String> hzspBillStatus);
}
