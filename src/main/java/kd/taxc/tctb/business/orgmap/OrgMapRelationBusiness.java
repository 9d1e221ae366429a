/*
 * Reads org mapping relations by org, scheme and period, and narrows them to entries that apply to
 * the requested tax categories. Every period lookup shares periodFilter's overlap rule. Category
 * narrowing goes through matchCategory: on flat query rows in one overload and on loaded entry
 * collections in the batch path. The single-org, single-scheme overload delegates to the batch
 * method with one-element lists.
 */
package kd.taxc.tctb.business.orgmap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;

/**
 * 组织映射关系（tctb_orgmaprelation）查询：每个组织在一个期间内对某个映射方案（group）的取数范围，
 * 分录 entryentity 为映射的业务数据（businessid）及其适用税目（taxcategory，逗号分隔的税目id，为空时适用全部税目）
 */
public class OrgMapRelationBusiness {

    public static final String ENTITY_ORGMAP_RELATION = "tctb_orgmaprelation";

    /**
     * The batch method filters on entryentity.taxcategory, so that field must stay in this list.
     */
    private static final String LOAD_FIELDS = "useorg,group,name,startdate,enddate,entryentity.businessid,"
            + "entryentity.businessname,entryentity.businessnumber,entryentity.isdefault,entryentity.taxcategory";

    /**
     * 根据映射方案、税务组织、所属期间获取映射关系（含分录）
     */
    public static DynamicObject[] queryOrgMapRelations(Long accessmapId, List<Long> taxorgs, Date startDate, Date endDate) {
        // Relations come back with all their entries; no category filtering is applied here.
        QFilter filter = new QFilter("group", "=", accessmapId).and(new QFilter("useorg", "in", taxorgs));
        return BusinessDataServiceHelper.load(ENTITY_ORGMAP_RELATION, LOAD_FIELDS, new QFilter[]{filter, periodFilter(startDate, endDate)});
    }

    /**
     * 根据组织、税目、所属期间获取映射关系，每个适用该税目的分录一行
     */
    public static DynamicObjectCollection queryOrgMapRelations(Long orgId, Long categoryId, Date startDate, Date endDate) {
        checkParam(orgId, "orgId");
        // The query returns one flat row per entry, so the category check below keeps or drops
        // single entries, not whole relations.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_ORGMAP_RELATION,
                "id,group,name,group.mapobject.number,entryentity.businessid,entryentity.businessname,"
                        + "entryentity.businessnumber,entryentity.isdefault,entryentity.taxcategory",
                new QFilter[]{new QFilter("useorg", "=", orgId), periodFilter(startDate, endDate)});
        // A null categoryId becomes a list holding null; matchCategory never matches null, so only
        // entries with a blank category survive.
        List<Long> categoryIds = Collections.singletonList(categoryId);
        // Rows are removed in place from the collection that is returned.
        rows.removeIf(row -> !matchCategory(row.getString("entryentity.taxcategory"), categoryIds));
        return rows;
    }

    /**
     * 根据组织、税目、映射方案、所属期间获取映射关系，只保留适用该税目的分录
     */
    public static DynamicObject[] queryOrgMapRelations(Long orgId, Long categoryId, Long groupId, Date startDate, Date endDate) {
        checkParam(orgId, "orgId");
        checkParam(groupId, "groupId");
        return queryOrgMapRelationsBatch(Collections.singletonList(orgId), Collections.singletonList(categoryId),
                Collections.singletonList(groupId), startDate, endDate);
    }

    /**
     * 批量根据组织、税目、映射方案、所属期间获取映射关系，只保留适用这些税目的分录
     */
    public static DynamicObject[] queryOrgMapRelationsBatch(List<Long> orgIds, List<Long> categoryIds, List<Long> groupIds, Date startDate, Date endDate) {
        checkParam(orgIds, "orgIds");
        checkParam(groupIds, "groupIds");
        QFilter filter = new QFilter("useorg", "in", orgIds).and(new QFilter("group", "in", groupIds));
        DynamicObject[] relations = BusinessDataServiceHelper.load(ENTITY_ORGMAP_RELATION, LOAD_FIELDS,
                new QFilter[]{filter, periodFilter(startDate, endDate)});
        // A null category list is treated as empty, so only entries with a blank category are
        // kept.
        Collection<Long> categories = categoryIds == null ? Collections.emptyList() : categoryIds;
        return Stream.of(relations).filter(relation -> {
            DynamicObjectCollection entries = relation.getDynamicObjectCollection("entryentity");
            // Entries are removed from the loaded relation's own collection, so each returned
            // relation carries only matching entries, and a relation left with none is dropped.
            entries.removeIf(entry -> !matchCategory(entry.getString("taxcategory"), categories));
            return !entries.isEmpty();
        }).toArray(DynamicObject[]::new);
    }

    /**
     * 根据组织获取映射关系
     */
    public static DynamicObjectCollection queryOrgMappingByOrgIds(List<Long> orgIds) {
        checkParam(orgIds, "orgIds");
        // No period or category condition: each relation of the orgs is returned with its id, org
        // and scheme.
        return QueryServiceHelper.query(ENTITY_ORGMAP_RELATION, "id,useorg,group", new QFilter[]{new QFilter("useorg", "in", orgIds)});
    }

    /**
     * 映射关系的有效期与所属期间有交集，结束日期为空时长期有效
     */
    private static QFilter periodFilter(Date startDate, Date endDate) {
        // Example: a relation starting on day 5 with no end date and a period from day 1 to day 31
        // gives 5 <= 31 and a null end date, so the relation is kept.
        return new QFilter("startdate", "<=", endDate)
                .and(new QFilter("enddate", ">=", startDate).or(new QFilter("enddate", "is null", null)));
    }

    /**
     * 分录税目为空时适用全部税目，否则须包含其中一个税目
     */
    private static boolean matchCategory(String taxcategory, Collection<Long> categoryIds) {
        if (StringUtil.isBlank(taxcategory)) {
            return true;
        }
        // Pieces are compared as exact text, so "12,13" matches category 13, but a piece with a
        // space, such as " 13", does not.
        List<String> ids = Arrays.asList(taxcategory.split(","));
        // One match suffices; null ids are skipped rather than compared.
        return categoryIds.stream().anyMatch(categoryId -> categoryId != null && ids.contains(String.valueOf(categoryId)));
    }

    static void checkParam(Object value, String name) {
        if (EmptyCheckUtils.isEmpty(value)) {
            throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_PARAM_IS_NULL_CODE.getCode(),
                    String.format(TaxcErrorCode.TAXC_PARAM_IS_NULL_CODE.getMessage(), name)));
        }
    }
}
