/*
 * Declares org-group lookups that answer with result maps. The lookups are keyed by org, tax type,
 * declaration, summary type, group ids or number. Most of them also take an effect and invalid
 * date range and a status, and queryOrgGroupForMultiDimension takes several orgs at once.
 */
package kd.taxc.tctb.mservice.api.orggroup;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 组织关系相关服务接口：结果为 ServiceResultUtils 的结果 map。
 */
public interface TaxcOrgGroupMService {

    Map<String, Object> isFzjg(Long orgId, String taxType, String summaryway, Date effectdate, Date invaliddate, String status);

    Map<String, Object> checkOrgDeclaration(Long orgId, String taxType, String declaration, Date effectdate, Date invaliddate, String status);

    Map<String, Object> queryOrgGroupByDeclaration(Long orgId, String declaration, String taxType, String status);

    Map<String, Object> queryOrgGroupByTaxTypeWithValidDate(String taxType, Date effectdate, Date invaliddate, String status);

    Map<String, Object> queryOrgGroupByOrgIdAndTaxTypeWithValidDate(Long orgId, String taxType, Date effectdate, Date invaliddate, String status);

    /**
     * Same lookup as the overload above, without the status argument.
     */
    Map<String, Object> queryOrgGroupByOrgIdAndTaxTypeWithValidDate(Long orgId, String taxType, Date effectdate, Date invaliddate);

    Map<String, Object> queryOrgGroupByIds(List<Long> ids, String status);

    /**
     * Takes org ids, whereas queryOrgGroupByIds takes the groups' own ids.
     */
    Map<String, Object> queryOrgGroupByOrgIds(List<Long> orgIds);

    Map<String, Object> queryOrgGroupByNumber(String number);

    Map<String, Object> queryOrgGroupByIdsAndDeclaration(List<Long> ids, String declaration);

    Map<String, Object> queryOrgGroupByOrgIdAndSummaryorgtypeWithValidDate(Long orgId, String summaryorgtype, Date effectdate, Date invaliddate, String status);

    Map<String, Object> queryOrgGroupByDeclarationWithValidDate(Long orgId, String taxType, String declaration, Date effectdate, Date invaliddate, String status);

    Map<String, Object> queryOrgGroupByOrgIdWithValidDate(Long orgId, Date effectdate, Date invaliddate, String status);

    /**
     * Adds a summary purpose and a step-summary flag to the usual tax type and date range.
     */
    Map<String, Object> queryOrgGroupForMultiDimension(List<Long> orgIds, String taxType, String summarypurpose, boolean isStepsummary, Date effectdate, Date invaliddate);
}
