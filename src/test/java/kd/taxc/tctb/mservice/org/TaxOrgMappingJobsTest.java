/*
 * Seeds an entity object, two mapping plans, four mapping relations and two custom data sources,
 * then calls TaxOrgMappingService through dispatch. Most calls use the April–June 2024 period, and
 * the assertions check which relation rows fall inside it. relation returns the relation id,
 * stored in r1 to r4, so tests compare against the ids that saving produced. call casts every
 * result to a map; most carry their payload under "data".
 */
package kd.taxc.tctb.mservice.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * TaxOrgMappingService through the platform's dispatch. Org 1 maps plan 100 (rows 11, 12 for
 * tax items 501/502, 13 for 503, from 2024 with no end date; 31 outside the period) and plan 200
 * (41 for 503); org 2 maps plan 100 (21).
 */
@SuppressWarnings("unchecked")
public class TaxOrgMappingJobsTest {

    /**
     * The period overlaps r1, r2 and r4 but not r3, which ends in 2023.
     */
    private static final Date START = Date.valueOf("2024-04-01");
    private static final Date END = Date.valueOf("2024-06-30");
    private static long r1, r2, r3, r4;

    @BeforeClass
    public static void seed() {
        // Both plans point their mapobject at this entity object numbered bos_org. That number is
        // the key "bos_org" in the data map of getOrgMappingByOrgIdAndCategoryId.
        save(obj("bos_entityobject", "id", "ORG", "number", "bos_org", "name", "组织"));
        save(obj("tctb_orgmapentity", "id", 100L, "number", "P1", "name", "方案一", "mapobject", "ORG"));
        save(obj("tctb_orgmapentity", "id", 200L, "number", "P2", "name", "方案二", "mapobject", "ORG"));
        // Each entry is "businessid:taxcategory". An empty category, as in "11:", leaves the row
        // without one, and "12:501,502" stores both ids in a single string.
        r1 = relation(1L, 100L, "2024-01-01", null, "11:", "12:501,502", "13:503");
        r2 = relation(2L, 100L, "2024-01-01", "2024-12-31", "21:");
        r3 = relation(1L, 100L, "2023-01-01", "2023-12-31", "31:");
        r4 = relation(1L, 200L, "2024-01-01", "2024-12-31", "41:503");
        // Data source 1000 maps field "org" through plan 100. 1001 has field "x" and no access
        // map, so its result carries isMapping false.
        DynamicObject mapped = obj("tctb_custom_datasource", "id", 1000L);
        mapped.getDynamicObjectCollection("entryentity").addNew().set("fieldname", "org");
        mapped.getDynamicObjectCollection("entryentity").get(0).set("accessmap", 100L);
        DynamicObject unmapped = obj("tctb_custom_datasource", "id", 1001L);
        unmapped.getDynamicObjectCollection("entryentity").addNew().set("fieldname", "x");
        save(mapped, unmapped);
    }

    @Test
    public void dataSourceMappingOfTaxOrgs() {
        Map<String, Object> result = call("getDataSourceMappingListByTaxorg", 1000L, Arrays.asList(1L, 2L), START, END);
        assertEquals("org", result.get("fieldkey"));
        Map<?, List<?>> mapping = (Map<?, List<?>>) result.get("mappingList");
        // Org 1 gets rows 11, 12 and 13 of r1; r3 is outside the period and r4 belongs to plan
        // 200. Org 2 gets row 21.
        assertEquals(3, mapping.get(1L).size());
        assertEquals(1, mapping.get(2L).size());
        assertEquals(Boolean.FALSE, call("getDataSourceMappingListByTaxorg", 1001L, Arrays.asList(1L, 2L), START, END).get("isMapping"));
    }

    @Test
    public void dataSourceMappingListsOfOneOrgAndCategory() {
        // Only data source 1000 appears as a key. For category 502, rows 11 (no category) and 12
        // ("501,502") match, but 13 ("503") does not.
        Map<?, ?> result = call("getDataSourceMappingList", Arrays.asList(1000L, 1001L), 1L, START, END, 502L);
        assertEquals(Collections.singleton(1000L), result.keySet());
        Map<?, List<Map<?, ?>>> mapping = (Map<?, List<Map<?, ?>>>) ((Map<?, ?>) result.get(1000L)).get("mappingList");
        assertEquals(Arrays.asList(11L, 12L), mapping.get(1L).stream().map(m -> m.get("businessid")).collect(Collectors.toList()));
    }

    @Test
    public void mappingRelationsOfOrgs() {
        // No period is passed here, so r3 from 2023 is included. Ids are sorted because the
        // service order is not fixed.
        assertEquals(Arrays.asList(r1, r2, r3, r4), sorted(call("getOrgMappingByOrgIds", Arrays.asList(1L, 2L)).get("data")));
        // An empty org list gives success false with code TAXC_PARAM_IS_NULL.
        Map<String, Object> refused = call("getOrgMappingByOrgIds", Collections.emptyList());
        assertFalse((Boolean) refused.get("success"));
        assertEquals("TAXC_PARAM_IS_NULL", refused.get("code"));
    }

    @Test
    public void mappingsOfOrgAndCategoryByMappingObject() {
        Map<?, List<Map<?, ?>>> data = (Map<?, List<Map<?, ?>>>) call("getOrgMappingByOrgIdAndCategoryId", 1L, 503L, START, END).get("data");
        // For category 503: rows 11 and 13 of r1 and row 41 of r4, grouped under the mapped entity
        // number.
        assertEquals(Arrays.asList(11L, 13L, 41L), sorted(data.get("bos_org").stream().map(m -> m.get("businessid")).collect(Collectors.toList())));
    }

    @Test
    public void mappingGroupsWithDetail() {
        // Category 501 matches only plan 100, whose detail holds rows 11 and 12; r4's row 41 is
        // for 503 only.
        List<Map<?, ?>> data = (List<Map<?, ?>>) call("getOrgMappingInfoByOrgIdAndCategoryId", 1L, 501L, START, END).get("data");
        assertEquals(1, data.size());
        assertEquals(100L, data.get(0).get("mappingId"));
        assertEquals(2, ((List<?>) data.get(0).get("detail")).size());
    }

    @Test
    public void mappingRelationIdsByOrgCategoryAndGroup() {
        // Plan 100 with category 503 gives r1 and its entries 11 and 13.
        Map<String, List<Long>> one = (Map<String, List<Long>>) call("getOrgMappingByOrgIdAndCategoryIdAndGroup", 1L, 503L, 100L, START, END).get("data");
        assertEquals(Collections.singletonList(r1), one.get("id"));
        assertEquals(2, one.get("entryentity").size());
        // Category 501 across orgs 1 and 2 and plans 100 and 200: r1 contributes 11 and 12 and r2
        // contributes 21, giving three entries.
        Map<String, List<Long>> batch = (Map<String, List<Long>>) call("getOrgMappingByOrgIdsAndCategoryIdsAndGroups", Arrays.asList(1L, 2L),
                Collections.singletonList(501L), Arrays.asList(100L, 200L), START, END).get("data");
        assertEquals(Arrays.asList(r1, r2), sorted(batch.get("id")));
        assertEquals(3, batch.get("entryentity").size());
    }

    @Test
    public void mappingPlansByIds() {
        // The unknown id 300 is dropped, so only the two saved plans come back.
        assertEquals(Arrays.asList(100L, 200L), sorted(call("getOrgMappingPlanByIds", Arrays.asList(100L, 200L, 300L)).get("data")));
    }

    private static long relation(long org, long group, String start, String end, String... entries) {
        DynamicObject relation = obj("tctb_orgmaprelation", "useorg", org, "group", group, "name", "R" + group,
                "startdate", Date.valueOf(start), "enddate", end == null ? null : Date.valueOf(end));
        for (String entry : entries) {
            // The limit -1 keeps the trailing empty string, so "11:" splits into two parts and
            // parts[1] is "" rather than missing.
            String[] parts = entry.split(":", -1);
            DynamicObject row = relation.getDynamicObjectCollection("entryentity").addNew();
            row.set("businessid", parts[0]);
            row.set("taxcategory", parts[1]);
        }
        save(relation);
        // Read after save; this is the id the tests compare against.
        return relation.getLong("id");
    }

    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    private static void save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
    }

    private static Map<String, Object> call(String method, Object... args) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxOrgMappingService", method, args);
    }

    private static List<?> sorted(Object ids) {
        // Each id is cast to Long and sorted ascending, so comparisons do not depend on service
        // order.
        return ((List<?>) ids).stream().map(id -> (Long) id).sorted().collect(Collectors.toList());
    }
}
