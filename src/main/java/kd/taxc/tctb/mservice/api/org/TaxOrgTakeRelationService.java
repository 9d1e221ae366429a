/*
 * Declares lookups between tax orgs and accounting orgs by day or by period. The two
 * accounting-org-by-tax-org methods answer as text, and the batch one takes its queries as text
 * too.
 */
package kd.taxc.tctb.mservice.api.org;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 核算组织与税务组织对应关系服务。
 */
public interface TaxOrgTakeRelationService {

    List<Map<String, Object>> getOrgTakeRelation(Long taxOrgId, Date date);

    List<Long> getOrgTakeRelation(List<Long> taxOrgId, Date startdate, Date enddate);

    List<Long> getOrgTakeRelationFix(List<Long> taxOrgId, Date startdate, Date enddate);

    List<Long> getTaxOrgByAccountingOrg(Long accountingOrg, Date date);

    String getAccountingOrgByTaxOrg(Long taxOrgId, Date startDate, Date endDate);

    String getAccountingOrgByTaxOrgBatch(String relationVosJson);
}
