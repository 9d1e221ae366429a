/*
 * Declares org queries: plain and condition-filtered org lists, name and status by id, default
 * view ids, org sets by view or permission, and a mandatory-field check on tax orgs, single and in
 * batch.
 */
package kd.taxc.tctb.mservice.api.org;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 组织服务：组织列表、组织视图、权限组织及纳税主体必录校验。
 */
public interface OrgService {

    List<Map<String, Object>> getOrgLists();

    List<Map<String, Object>> queryOrgListByCondition(Map<String, List<Object>> condition);

    String queryOrgGroupDetailForAggregator(String type, String shareid, String orgid, Date startdate, Date enddate);

    String getOrgNameById(String orgid);

    String getOrgStatusById(String orgid);

    Long getDefaultViewSchemaInfoId();

    Long getLocalDefaultViewId();

    List<Long> mergeOrgIds(List<Long> idList, String status);

    String getAllPermNodes(String appNumber, String entityId, String type);

    /**
     * Takes the same inputs as getAllOrgByView but answers as text instead of a list of ids.
     */
    String getAllOrgByViewId(Long orgViewSchemaId, String qFilterJson);

    List<Long> getAllOrgByView(Long orgViewSchemaId, String qFilterJson);

    Map<String, String> validationTaxOrgMustInput(Long orgId, String name, boolean needErrorMsg);

    /**
     * Batch form of validationTaxOrgMustInput, keyed by org id.
     */
    Map<Long, Map<String, String>> batchValidationTaxOrgMustInput(List<Long> orgIdList, String name, boolean needErrorMsg);

    List<Map<String, Object>> queryEnableOrgs(String selectFields, String filterJson);
}
