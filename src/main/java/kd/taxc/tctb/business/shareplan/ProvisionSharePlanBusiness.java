/*
 * Queries enabled share plans that cover any of the given orgs and whose rule provision items
 * belong to the given tax type and tax system. The result is flat rows carrying the rule and its
 * dimension settings.
 */
package kd.taxc.tctb.business.shareplan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计提规则共享方案（tctb_jtgz_shareplan）：共享组织（orgentity）共用的计提规则（ruleentity，tctb_jtgz_rules）
 */
public class ProvisionSharePlanBusiness {

    public static final String ENTITY_SHAREPLAN = "tctb_jtgz_shareplan";

    /**
     * 查询组织共享的某税制、某税种的已启用计提规则，每条规则一行
     *
     * @param orgIds      组织
     * @param categoryId  税种
     * @param taxsystemId 税制
     * @return 含 ruleentity.rule.isdimprovision（按维度计提）、ruleentity.rule.provisiondimension（计提维度）的行
     */
    public static DynamicObjectCollection queryProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId, Long taxsystemId) {
        // A plan matches when any of its org entries is in orgIds; enable is compared with the
        // text "1", and the tax type and tax system are reached through each rule's provision
        // item.
        QFilter filter = new QFilter("orgentity.org", "in", orgIds).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("ruleentity.rule.provistonitem.taxtype", "=", categoryId))
                .and(new QFilter("ruleentity.rule.provistonitem.taxsystem", "=", taxsystemId));
        return QueryServiceHelper.query(ENTITY_SHAREPLAN, "id,ruleentity.rule,ruleentity.rule.isdimprovision,ruleentity.rule.provisiondimension",
                new QFilter[]{filter});
    }
}
