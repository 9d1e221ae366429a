/**
 * Replacement of the shared tax library's OrgUtils: orgs (bos_org), org view schemes
 * (bos_org_viewschema), their members (bos_org_structure), users' org permissions (perm_userorg)
 * and the app's org groups (tctb_org_group), all read through the platform's ORM.
 */
package kd.taxc.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtils {

    private static final String ORG = "bos_org";
    private static final String VIEW_SCHEMA = "bos_org_viewschema";
    private static final String STRUCTURE = "bos_org_structure";
    private static final String PERM_USER_ORG = "perm_userorg";
    private static final String ORG_GROUP = "tctb_org_group";

    /** View type of the administrative org view, every org's base view. */
    private static final String ADMIN_VIEW_TYPE = "01";
    /** View type of the tax org view, the tax apps' own view. */
    private static final String TAX_VIEW_TYPE = "10";

    /**
     * The org groups of a tax type whose summarizing orgs (entryentity) hold the aggregator org and
     * that are valid at some day of the period, as JSON: id, number, name and the member orgs
     * (orgrow) of each. A shareid that is not blank keeps only that group.
     */
    public static String queryOrgGroupDetailForAggregator(String type, String shareid, String orgid, Date startdate, Date enddate) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("entryentity.org", "=", Long.valueOf(orgid)));
        filters.add(new QFilter("taxtype", "=", type));
        filters.add(new QFilter("effectdate", "<=", enddate));
        filters.add(new QFilter("invaliddate", ">=", startdate).or(new QFilter("invaliddate", "is null", null)));
        if (StringUtil.isNotBlank(shareid)) {
            filters.add(new QFilter("id", "=", Long.valueOf(shareid)));
        }
        List<Map<String, Object>> details = new ArrayList<>(16);
        for (DynamicObject group : BusinessDataServiceHelper.load(ORG_GROUP, "id,number,name,orgrow.org",
                filters.toArray(new QFilter[0]))) {
            Map<String, Object> detail = new LinkedHashMap<>(4);
            detail.put("id", group.getPkValue());
            detail.put("number", group.getString("number"));
            detail.put("name", group.getString("name"));
            detail.put("orgs", group.getDynamicObjectCollection("orgrow").stream()
                    .map(row -> row.getLong("org.id")).collect(Collectors.toList()));
            details.add(detail);
        }
        return SerializationUtils.toJsonString(details);
    }

    public static String getOrgNameById(String orgid) {
        return getOrgField(orgid, "name");
    }

    public static String getOrgStatusById(String orgid) {
        return getOrgField(orgid, "status");
    }

    /**
     * The default scheme of the administrative org view.
     */
    public static Long getDefaultViewSchemaInfoId() {
        return getDefaultViewId(ADMIN_VIEW_TYPE);
    }

    /**
     * The default scheme of the tax org view.
     */
    public static Long getLocalDefaultViewId() {
        return getDefaultViewId(TAX_VIEW_TYPE);
    }

    /**
     * The given ids once each, in their order, keeping those whose org has the status.
     */
    public static List<Long> mergeOrgIds(List<Long> idList, String status) {
        if (idList == null || idList.isEmpty()) {
            return new ArrayList<>(0);
        }
        Set<Long> matched = QueryServiceHelper.query(ORG, "id", new QFilter[]{new QFilter("id", "in", idList),
                new QFilter("status", "=", status)}).stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        return idList.stream().distinct().filter(matched::contains).collect(Collectors.toList());
    }

    /**
     * The orgs the current user has permission on for the app and entity, as nodes of the default
     * scheme of the view type, each under its parent in that scheme.
     */
    public static List<TreeNode> getAllPermNodes(String appNumber, String entityId, String type) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<Long> permOrgIds = QueryServiceHelper.query(PERM_USER_ORG, "org", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("appnumber", "=", appNumber), new QFilter("entitynumber", "=", entityId)})
                .stream().map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
        List<TreeNode> nodes = new ArrayList<>(permOrgIds.size());
        if (permOrgIds.isEmpty()) {
            return nodes;
        }
        DynamicObjectCollection members = QueryServiceHelper.query(STRUCTURE, "org,org.name,parent", new QFilter[]{
                new QFilter("view", "=", getDefaultViewId(type)), new QFilter("org", "in", permOrgIds)});
        for (DynamicObject member : members) {
            long parentId = member.getLong("parent");
            nodes.add(new TreeNode(parentId == 0L ? "" : String.valueOf(parentId), member.getString("org"),
                    member.getString("org.name")));
        }
        return nodes;
    }

    /**
     * Ids of the orgs of the view scheme that match the filter (null: all of them).
     */
    public static List<Long> getAllOrgByViewId(Long orgViewSchemaId, QFilter qFilter) {
        return QueryServiceHelper.query(ORG, "id", viewOrgFilters(orgViewSchemaId, qFilter)).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * The orgs of the view scheme that match the filter (null: all of them), keyed by id text.
     */
    public static Map<String, DynamicObject> getAllOrgByView(Long orgViewSchemaId, QFilter qFilter) {
        Map<String, DynamicObject> orgMap = new LinkedHashMap<>(16);
        for (DynamicObject org : BusinessDataServiceHelper.load(ORG, "id,number,name,status,enable",
                viewOrgFilters(orgViewSchemaId, qFilter))) {
            orgMap.put(String.valueOf(org.getPkValue()), org);
        }
        return orgMap;
    }

    /**
     * Enabled orgs matching the filter (null: all enabled), with the selected fields.
     */
    public static DynamicObjectCollection queryEnableOrgs(String selectFields, QFilter filter) {
        QFilter enable = new QFilter("enable", "=", "1");
        return QueryServiceHelper.query(ORG, selectFields, filter == null ? new QFilter[]{enable} : new QFilter[]{enable, filter});
    }

    private static String getOrgField(String orgid, String field) {
        if (StringUtil.isBlank(orgid)) {
            return null;
        }
        DynamicObject org = QueryServiceHelper.queryOne(ORG, field, new QFilter[]{new QFilter("id", "=", Long.valueOf(orgid))});
        return org == null ? null : org.getString(field);
    }

    private static Long getDefaultViewId(String viewType) {
        DynamicObject view = QueryServiceHelper.queryOne(VIEW_SCHEMA, "id", new QFilter[]{
                new QFilter("treetype", "=", viewType), new QFilter("isdefault", "=", Boolean.TRUE)});
        return view == null ? null : view.getLong("id");
    }

    private static QFilter[] viewOrgFilters(Long orgViewSchemaId, QFilter qFilter) {
        List<Long> viewOrgIds = QueryServiceHelper.query(STRUCTURE, "org", new QFilter[]{new QFilter("view", "=", orgViewSchemaId)})
                .stream().map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
        QFilter inView = new QFilter("id", "in", viewOrgIds);
        return qFilter == null ? new QFilter[]{inView} : new QFilter[]{inView, qFilter};
    }
}
