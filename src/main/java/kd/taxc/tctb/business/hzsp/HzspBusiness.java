/*
 * Looks up hzsp bill types, the rules under a bill type, the orgs those rules are shared to, and
 * whether business bills already have an hzsp bill. Every public method first runs checkParam on
 * each argument it checks, so an empty key or list raises a KDBizException before any query runs.
 * Each id list is built by queryIds, which drops zero ids and duplicates and keeps the order in
 * which rows come back.
 */
package kd.taxc.tctb.business.hzsp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.common.util.EmptyCheckUtils;

/**
 * hzsp 单据：单据类型（tctb_hzsp_billtype，业务单据标识 bizbill 与 hzsp 单据标识 hzspbill 的对应）、
 * 规则（tctb_hzsp_rule，所属单据类型及共享组织分录 shareorgentity），hzsp 单据分录 entryentity 的 bizbillid 为来源业务单据 id。
 */
public class HzspBusiness {

    private static final String HZSP_BILLTYPE = "tctb_hzsp_billtype";
    private static final String HZSP_RULE = "tctb_hzsp_rule";

    /**
     * 业务单据标识对应的 hzsp 单据类型 id
     */
    public List<Long> queryHzspBillByBizKey(String billnum) {
        checkParam(billnum, "billnum");
        // This method and the next both read the bill type entity and differ only in which key
        // field they match; both return bill type ids, not bill keys.
        return queryIds(HZSP_BILLTYPE, "id", new QFilter("bizbill", "=", billnum));
    }

    /**
     * hzsp 单据标识对应的单据类型 id
     */
    public List<Long> queryBizBillByHzspKey(String hzspnum) {
        checkParam(hzspnum, "hzspnum");
        return queryIds(HZSP_BILLTYPE, "id", new QFilter("hzspbill", "=", hzspnum));
    }

    /**
     * 单据类型下的规则 id
     */
    public List<Long> queryHzspRuleByHzspBillType(Long hzspBillTypeId) {
        checkParam(hzspBillTypeId, "hzspBillTypeId");
        return queryIds(HZSP_RULE, "id", new QFilter("hzspbilltype", "=", hzspBillTypeId));
    }

    /**
     * 规则共享到的组织 id（去重）
     */
    public List<Long> queryShareHzspRuleOrgByRuleId(List<Long> ruleids) {
        checkParam(ruleids, "ruleids");
        // The field path reads one shared org per share entry, so a rule with three share entries
        // yields three rows; the same org under several rules collapses to one id in queryIds.
        return queryIds(HZSP_RULE, "shareorgentity.shareorg", new QFilter("id", "in", ruleids));
    }

    /**
     * 各业务单据是否已生成 hzsp 单据（hzspBillKey 的单据，状态在 hzspBillStatus 中；状态为空时不限状态）
     */
    public Map<Long, Boolean> queryBillIsCreateHzspBillByBillIdAndBillKey(List<Long> billIds, String hzspBillKey, List<String> hzspBillStatus) {
        checkParam(billIds, "billIds");
        checkParam(hzspBillKey, "hzspBillKey");
        // hzsp bills are matched through their entry rows, so a bill counts as created when any
        // entry of a matching hzsp bill points at it.
        QFilter filter = new QFilter("entryentity.bizbillid", "in", billIds);
        // A null or empty status list adds no status condition, so bills in any status count.
        if (EmptyCheckUtils.isNotEmpty(hzspBillStatus)) {
            filter = filter.and(new QFilter("billstatus", "in", hzspBillStatus));
        }
        // hzspBillKey is itself the entity queried, so callers pass an entity key, not a bill
        // number; the set makes each lookup below constant time.
        Set<Long> created = new HashSet<>(queryIds(hzspBillKey, "entryentity.bizbillid", filter));
        // The result follows the caller's order; a bill id given twice appears once, and an id
        // with no matching hzsp bill maps to false.
        Map<Long, Boolean> result = new LinkedHashMap<>(billIds.size());
        for (Long billId : billIds) {
            result.put(billId, created.contains(billId));
        }
        return result;
    }

    /**
     * Zero values are skipped and repeats are kept once in first-seen order, e.g. rows 5, 0, 5, 7
     * give [5, 7]; filter must not be null, since it is wrapped alone in the array.
     */
    private List<Long> queryIds(String entity, String field, QFilter filter) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, field, new QFilter[]{filter})) {
            long id = row.getLong(field);
            if (id != 0L) {
                ids.add(id);
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * What counts as empty is decided by EmptyCheckUtils; the error message is the shared
     * null-parameter template with name filled in.
     */
    private void checkParam(Object value, String name) {
        if (EmptyCheckUtils.isEmpty(value)) {
            throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_PARAM_IS_NULL_CODE.getCode(),
                    String.format(TaxcErrorCode.TAXC_PARAM_IS_NULL_CODE.getMessage(), name)));
        }
    }
}
