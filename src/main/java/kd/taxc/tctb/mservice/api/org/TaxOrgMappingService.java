/*
 * Declares mapping lookups by org ids, by org and category over a date range (optionally narrowed
 * by group), and by plan ids; each answers with a loose result map.
 */
package kd.taxc.tctb.mservice.api.org;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 税务组织与取数范围映射服务
 */
public interface TaxOrgMappingService {

    Map<String, Object> getOrgMappingByOrgIds(List<Long> orgIds);

    Map<String, Object> getOrgMappingByOrgIdAndCategoryId(Long orgId, Long categoryId, Date startDate, Date endDate);

    Map<String, Object> getOrgMappingInfoByOrgIdAndCategoryId(Long orgId, Long categoryId, Date startDate, Date endDate);

    Map<String, Object> getOrgMappingByOrgIdAndCategoryIdAndGroup(Long orgId, Long categoryId, Long groupId, Date startDate, Date endDate);

    /**
     * List form of the single org, category and group lookup above, over the same kind of date
     * range.
     */
    Map<String, Object> getOrgMappingByOrgIdsAndCategoryIdsAndGroups(List<Long> orgIds, List<Long> categoryIds, List<Long> groupIds, Date startDate, Date endDate);

    Map<String, Object> getOrgMappingPlanByIds(List<Long> ids);
}
