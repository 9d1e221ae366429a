/*
 * Answers date-bounded questions about the tax-org to accounting-org relation table. Each lookup
 * is one query that combines an org filter with validFilter. The order in which the dates are
 * passed to validFilter sets the meaning: the same date twice means in force on that day, end then
 * start means overlapping the period, and start then end means covering all of it. Id lookups go
 * through queryIds and return distinct ids, while the relation-object lookups keep one entry per
 * matching row.
 */
package kd.taxc.tctb.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctb.common.vo.OrgTakeRelationVo;

/**
 * 核算组织与税务组织对应关系（tctb_orgtakerelation）：每行一个税务组织、一个核算组织及其生效、失效日期，
 * 失效日期为空表示长期有效。
 */
public class TaxOrgTakeRelationServiceHelper {

    private static final String ENTITY = "tctb_orgtakerelation";
    private static final String TAXORG = "taxorg";
    private static final String ACCOUNTINGORG = "accountingorg";
    private static final String EFFECTDATE = "effectdate";
    private static final String INVALIDDATE = "invaliddate";

    /**
     * 税务组织在某日有效对应的核算组织（id、name、number）。
     */
    public static List<DynamicObject> getOrgTakeRelation(Long taxOrgId, Date date) {
        List<Long> accountingOrgIds = queryIds(ACCOUNTINGORG, new QFilter(TAXORG, "=", taxOrgId), date, date);
        // An empty result returns an empty list rather than querying bos_org with an empty id
        // list.
        if (accountingOrgIds.isEmpty()) {
            return new ArrayList<>();
        }
        return QueryServiceHelper.query("bos_org", "id,name,number", new QFilter[]{new QFilter("id", "in", accountingOrgIds)});
    }

    /**
     * 税务组织在期间内任一天有效对应的核算组织。
     */
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date startdate, Date enddate) {
        // Example: a relation in force from day 10 to day 20, with a period of days 1 to 30.
        // Effect day 10 <= 30 and invalid day 20 >= 1, so it matches here. It does not match in
        // getOrgTakeRelationFix, where day 10 <= 1 fails.
        return queryIds(ACCOUNTINGORG, new QFilter(TAXORG, "in", taxOrgIds), enddate, startdate);
    }

    /**
     * 税务组织在整个期间都有效对应的核算组织。
     */
    public static List<Long> getOrgTakeRelationFix(List<Long> taxOrgIds, Date startdate, Date enddate) {
        // A relation with no invalid date matches for any enddate, as long as it took effect by
        // startdate.
        return queryIds(ACCOUNTINGORG, new QFilter(TAXORG, "in", taxOrgIds), startdate, enddate);
    }

    public static List<Long> getTaxOrgByAccountingOrgs(List<Long> accountingOrgs, Date date) {
        return queryIds(TAXORG, new QFilter(ACCOUNTINGORG, "in", accountingOrgs), date, date);
    }

    public static List<Long> getTaxOrgByAccountingOrg(Long accountingOrg, Date date) {
        return queryIds(TAXORG, new QFilter(ACCOUNTINGORG, "=", accountingOrg), date, date);
    }

    /**
     * 税务组织在期间内任一天有效的对应关系，每个核算组织一行，带关系的生效、失效日期。
     */
    public static List<OrgTakeRelationVo> getAccountingOrgByTaxOrg(Long taxOrgId, Date startDate, Date endDate) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "taxorg,accountingorg,effectdate,invaliddate",
                new QFilter[]{new QFilter(TAXORG, "=", taxOrgId), validFilter(endDate, startDate)});
        // There is no distinct step here, so two relation rows for the same accounting org in the
        // period give two entries.
        return rows.stream().map(row -> new OrgTakeRelationVo(row.getLong(TAXORG), row.getLong(ACCOUNTINGORG),
                row.getDate(EFFECTDATE), row.getDate(INVALIDDATE))).collect(Collectors.toList());
    }

    public static List<OrgTakeRelationVo> getAccountingOrgByTaxOrgBatch(List<OrgTakeRelationVo> relationVos) {
        List<OrgTakeRelationVo> list = new ArrayList<>(16);
        for (OrgTakeRelationVo vo : relationVos) {
            // Only taxOrgId, startDate and endDate of each input are read; results are appended in
            // input order, and an empty input gives an empty list.
            list.addAll(getAccountingOrgByTaxOrg(vo.getTaxOrgId(), vo.getStartDate(), vo.getEndDate()));
        }
        return list;
    }

    /**
     * 关系生效不晚于 effectBy，且失效不早于 validUntil（或不失效）。
     */
    private static QFilter validFilter(Date effectBy, Date validUntil) {
        return new QFilter(EFFECTDATE, "<=", effectBy)
                .and(new QFilter(INVALIDDATE, ">=", validUntil).or(new QFilter(INVALIDDATE, "is null", null)));
    }

    private static List<Long> queryIds(String field, QFilter orgFilter, Date effectBy, Date validUntil) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, field, new QFilter[]{orgFilter, validFilter(effectBy, validUntil)});
        // distinct keeps the first occurrence, so an org found on several matching rows appears
        // once.
        return rows.stream().map(row -> row.getLong(field)).distinct().collect(Collectors.toList());
    }
}
