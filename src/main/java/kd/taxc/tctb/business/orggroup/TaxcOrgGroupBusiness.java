/*
 * Queries org group records by combinations of org, tax type, declaration mode, summary settings,
 * status and validity window. The load-based methods all read the same field list through load,
 * and the two yes/no checks use QueryServiceHelper.exists; in both, every filter in the array must
 * hold. orgFilter and validFilter are the shared building blocks: the first matches an org in
 * either entry, the second keeps groups whose validity overlaps the window given.
 */
package kd.taxc.tctb.business.orggroup;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织关系（tctb_org_group）：表头为税种、申报方式、汇总方式、汇总组织类型、汇总目的、是否逐级汇总、
 * 生效/失效日期与状态；分录 entryentity 为汇总机构，分录 orgrow 为被汇总的分支机构。
 * 一个组织在任一分录中即属于该组织关系。有效期与查询期间有交集即有效，失效日期为空表示长期有效。
 */
public class TaxcOrgGroupBusiness {

    public static final String ENTITY = "tctb_org_group";

    /**
     * Loaded groups carry only these fields, including the org of both entries, so a field callers
     * need to read must be listed here.
     */
    private static final String SELECT_FIELDS = "id,number,name,taxtype,declaration,summaryway,summaryorgtype,"
            + "summarypurpose,isstepsummary,effectdate,invaliddate,status,orgrow.org,entryentity.org";

    /**
     * 组织在该税种、汇总方式的有效组织关系中是否为分支机构（被汇总组织）。
     */
    public static Boolean isFzjg(Long orgId, String taxType, String summaryway, Date effectdate, Date invaliddate, String status) {
        // Only orgrow.org is matched, not entryentity.org, so an org that appears only as the
        // summarizing org gives false.
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("orgrow.org", "=", orgId),
                new QFilter("taxtype", "=", taxType), new QFilter("summaryway", "=", summaryway),
                validFilter(effectdate, invaliddate), new QFilter("status", "=", status)});
    }

    /**
     * 组织在该税种的有效组织关系中是否按该申报方式申报。
     */
    public static Boolean checkOrgDeclaration(Long orgId, String taxType, String declaration, Date effectdate, Date invaliddate, String status) {
        // Unlike isFzjg this uses orgFilter, so an org in either entry counts.
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{orgFilter("=", orgId), new QFilter("taxtype", "=", taxType),
                new QFilter("declaration", "=", declaration), validFilter(effectdate, invaliddate), new QFilter("status", "=", status)});
    }

    /**
     * No validity filter here, so groups of any date with this status are returned.
     */
    public static DynamicObject[] queryOrgGroup(Long orgId, String declaration, String taxType, String status) {
        return load(orgFilter("=", orgId), new QFilter("declaration", "=", declaration), new QFilter("taxtype", "=", taxType),
                new QFilter("status", "=", status));
    }

    /**
     * No org filter: every group of the tax type that is valid in the window and has the status.
     */
    public static DynamicObject[] queryOrgGroup(String taxType, Date effectdate, Date invaliddate, String status) {
        return load(new QFilter("taxtype", "=", taxType), validFilter(effectdate, invaliddate), new QFilter("status", "=", status));
    }

    public static DynamicObject[] queryOrgGroup(Long orgId, String taxType, String declaration, Date effectdate, Date invaliddate, String status) {
        return load(orgFilter("=", orgId), new QFilter("taxtype", "=", taxType), new QFilter("declaration", "=", declaration),
                validFilter(effectdate, invaliddate), new QFilter("status", "=", status));
    }

    public static DynamicObject[] queryOrgGroup(Long orgId, Date effectdate, Date invaliddate, String status) {
        return load(orgFilter("=", orgId), validFilter(effectdate, invaliddate), new QFilter("status", "=", status));
    }

    public static DynamicObject[] queryOrgGroupByOrgIdAndTaxType(Long orgId, String taxType, Date effectdate, Date invaliddate, String status) {
        return load(orgFilter("=", orgId), new QFilter("taxtype", "=", taxType), validFilter(effectdate, invaliddate),
                new QFilter("status", "=", status));
    }

    /**
     * The same as the overload above but without a status condition, so groups in any status are
     * returned.
     */
    public static DynamicObject[] queryOrgGroupByOrgIdAndTaxType(Long orgId, String taxType, Date effectdate, Date invaliddate) {
        return load(orgFilter("=", orgId), new QFilter("taxtype", "=", taxType), validFilter(effectdate, invaliddate));
    }

    public static DynamicObject[] queryOrgGroupByIds(List<Long> ids, String status) {
        return load(new QFilter("id", "in", ids), new QFilter("status", "=", status));
    }

    /**
     * Neither status nor validity is checked, so every group the orgs take part in is returned.
     */
    public static DynamicObject[] queryOrgGroupByOrgIds(List<Long> orgIds) {
        return load(orgFilter("in", orgIds));
    }

    /**
     * 按编码查询一个组织关系，没有时为 null。
     */
    public static DynamicObject queryOrgGroupByNumber(String number) {
        // When several groups share a number, the first one in load order is returned.
        DynamicObject[] groups = load(new QFilter("number", "=", number));
        return groups.length == 0 ? null : groups[0];
    }

    public static DynamicObject[] queryOrgGroupByIdsAndDeclaration(List<Long> ids, String declaration) {
        return load(new QFilter("id", "in", ids), new QFilter("declaration", "=", declaration));
    }

    /**
     * The group is matched on its summarizing org type, the org by either entry.
     */
    public static DynamicObject[] queryOrgGroupByOrgIdAndSummaryorgtype(Long orgId, String summaryorgtype, Date effectdate, Date invaliddate, String status) {
        return load(orgFilter("=", orgId), new QFilter("summaryorgtype", "=", summaryorgtype), validFilter(effectdate, invaliddate),
                new QFilter("status", "=", status));
    }

    /**
     * 多维度汇总：含任一组织、该税种与汇总目的、逐级汇总标志相同的有效组织关系。
     */
    public static DynamicObject[] queryOrgGroupForMultiDimension(List<Long> orgIds, String taxType, String summarypurpose, boolean isStepsummary, Date effectdate, Date invaliddate) {
        // isStepsummary must equal the stored flag; no status condition is applied, so groups in
        // any status are returned.
        return load(orgFilter("in", orgIds),
                new QFilter("taxtype", "=", taxType), new QFilter("summarypurpose", "=", summarypurpose),
                new QFilter("isstepsummary", "=", isStepsummary), validFilter(effectdate, invaliddate));
    }

    /**
     * With "=" org is a single id, with "in" a list; the two entry columns are ORed, so the org's
     * role in the group does not matter.
     */
    private static QFilter orgFilter(String cp, Object org) {
        return new QFilter("orgrow.org", cp, org).or(new QFilter("entryentity.org", cp, org));
    }

    /**
     * The window start is compared with invaliddate and the window end with effectdate. Example:
     * window day 10 to day 20 and a group from day 15 with no invaliddate gives 15 <= 20 and a
     * null end date, so it matches; a group from day 25 fails the first condition.
     */
    private static QFilter validFilter(Date effectdate, Date invaliddate) {
        return new QFilter("effectdate", "<=", invaliddate)
                .and(new QFilter("invaliddate", ">=", effectdate).or(new QFilter("invaliddate", "is null", null)));
    }

    private static DynamicObject[] load(QFilter... filters) {
        // Filters are ANDed, and the result is full objects with entry collections, not flat rows.
        return BusinessDataServiceHelper.load(ENTITY, SELECT_FIELDS, filters);
    }
}
