/*
 * Seeds orgs, view schemas, structure rows, tax records, permissions and org groups once, then
 * calls OrgService through the platform dispatcher and checks the returned lists, maps and JSON
 * strings. Every test reads the data saved in seed and saves nothing itself, so test order does
 * not change the expected values. save and saveGroup write the entities; call routes each
 * invocation to the "taxc"/"tctb" OrgService; check and ids wrap call for the validation and id
 * assertions.
 */
package kd.taxc.tctb.mservice.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Needed because the Object that call returns is cast to generic List and Map types, and raw
 * Map.class is passed to fromJsonStringToList.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class OrgJobsTest {

    @BeforeClass
    public static void seed() {
        // Each row is id, number and name, status, enable. 103 is the one disabled org and the one
        // with status B, so a filter on status C or on enable 1 leaves 101, 102 and 104.
        String[][] orgs = {{"101", "A", "C", "1"}, {"102", "B", "C", "1"}, {"103", "C", "B", "0"}, {"104", "D", "C", "1"}};
        for (String[] o : orgs) {
            // number and name both take o[1], so name lookups return the single letter.
            save("bos_org", "id", Long.valueOf(o[0]), "number", o[1], "name", o[1], "status", o[2], "enable", o[3]);
        }
        // 201 is the default schema of tree type 01, 202 the default of tree type 10, and 203 a
        // non-default of type 10. The tests expect 201 from getDefaultViewSchemaInfoId and 202
        // from getLocalDefaultViewId.
        save("bos_org_viewschema", "id", 201L, "treetype", "01", "isdefault", true);
        save("bos_org_viewschema", "id", 202L, "treetype", "10", "isdefault", true);
        save("bos_org_viewschema", "id", 203L, "treetype", "10", "isdefault", false);
        // View 202 is a tree rooted at 101 with children 102 and 103. 104 is left out, so
        // getAllOrgByViewId with status C gives [101,102] rather than three ids.
        save("bos_org_structure", "view", 202L, "org", 101L);
        save("bos_org_structure", "view", 202L, "org", 102L, "parent", 101L);
        save("bos_org_structure", "view", 202L, "org", 103L, "parent", 101L);
        // View 201 lists all four orgs with no parents. Each org also gets a tax org record
        // (taxpayer unless it is 103) and a tax main record.
        for (long org = 101L; org <= 104L; org++) {
            save("bos_org_structure", "view", 201L, "org", org);
            save("bastax_taxorg", "id", org, "org", org, "istaxpayer", org != 103L);
            // 102 lacks a required field; 104 is kept only under another taxation system
            save("tctb_tax_main", "taxorg", org, "taxationsys", org == 104L ? 2L : 1L, "accountingstandards", "1",
                    "registertype", "110", "registertime", Date.valueOf("2020-01-01"), "codeandname", "I65",
                    "registeraddress", 301L, "actualaddress", org == 102L ? " " : "X", "taxoffice", 401L);
        }
        // The address 301 and tax office 401 referenced by every tax main record are saved as rows
        // of their own entities.
        save("bd_admindivision", "id", 301L);
        save("bastax_taxorgan", "id", 401L);
        // User 1 holds tctb_tax_main permission on 101 and 102 only. 103's row names another
        // entity, which is why getAllPermNodes returns two nodes.
        save("perm_userorg", "user", 1L, "org", 101L, "appnumber", "tctb", "entitynumber", "tctb_tax_main");
        save("perm_userorg", "user", 1L, "org", 102L, "appnumber", "tctb", "entitynumber", "tctb_tax_main");
        save("perm_userorg", "user", 1L, "org", 103L, "appnumber", "tctb", "entitynumber", "tctb_other");
        // Both groups put 101 in entryentity and 102 and 103 in orgrow, differing only in tax
        // type.
        saveGroup(501L, "zzs");
        saveGroup(502L, "qysds");
    }

    @Test
    public void getOrgListsGivesEveryOrg() {
        // The expected order A, B, C, D matches the ids and numbers ascending.
        List<Map<String, Object>> list = (List<Map<String, Object>>) call("getOrgLists");
        assertEquals(Arrays.asList("A", "B", "C", "D"), list.stream().map(m -> m.get("name")).collect(Collectors.toList()));
    }

    @Test
    public void queryOrgListByConditionMatchesEveryField() {
        Map<String, List<Object>> condition = new HashMap<>();
        condition.put("status", Arrays.asList("C"));
        condition.put("enable", Arrays.asList("1"));
        // Both fields of the condition must match. An empty condition map gives an empty list, not
        // every org.
        assertEquals(Arrays.asList(101L, 102L, 104L), ids((List<Map<String, Object>>) call("queryOrgListByCondition", condition)));
        assertEquals(0, ((List<?>) call("queryOrgListByCondition", new HashMap<>())).size());
    }

    @Test
    public void queryEnableOrgsKeepsEnabledOnes() {
        // The filter is passed as serialized JSON text. Numbers A and C match, but C (103) is
        // disabled, so one row remains; an empty filter string gives every enabled org.
        String filter = SerializationUtils.toJsonString(new QFilter("number", "in", Arrays.asList("A", "C")));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) call("queryEnableOrgs", "id,name", filter);
        assertEquals(1, rows.size());
        assertEquals("A", rows.get(0).get("name"));
        assertEquals(Arrays.asList(101L, 102L, 104L), ids((List<Map<String, Object>>) call("queryEnableOrgs", "id,name", "")));
    }

    @Test
    public void orgNameAndStatusById() {
        // getOrgStatusById on 103 returns its status "B", not its name "C".
        assertEquals("B", call("getOrgNameById", "102"));
        assertEquals("B", call("getOrgStatusById", "103"));
    }

    @Test
    public void orgViews() {
        assertEquals(201L, call("getDefaultViewSchemaInfoId"));
        assertEquals(202L, call("getLocalDefaultViewId"));
        String statusC = SerializationUtils.toJsonString(new QFilter("status", "=", "C"));
        // getAllOrgByViewId returns JSON text, while getAllOrgByView returns a List; a blank " "
        // filter is expected to act as no filter.
        assertEquals("[101,102]", call("getAllOrgByViewId", 202L, statusC));
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L), call("getAllOrgByView", 201L, " "));
        assertEquals(Arrays.asList(101L, 102L, 104L), call("getAllOrgByView", 201L, statusC));
    }

    @Test
    public void permNodesOfAppAndEntity() {
        List<Map> nodes = SerializationUtils.fromJsonStringToList(
                (String) call("getAllPermNodes", "tctb", "tctb_tax_main", "10"), Map.class);
        // Tree type "10" selects view 202, so node 102 carries parent id "101". Its text is the
        // name "B".
        assertEquals(2, nodes.size());
        assertEquals("101", nodes.get(1).get("parentid"));
        assertEquals("B", nodes.get(1).get("text"));
        assertEquals("[]", call("getAllPermNodes", "tctb", "tctb_none", "10"));
    }

    @Test
    public void mergeOrgIdsByStatus() {
        // The duplicate 102 is dropped, as is 103 with status B, and the survivors keep their
        // first-occurrence order: 102, then 101.
        assertEquals(Arrays.asList(102L, 101L), call("mergeOrgIds", Arrays.asList(103L, 102L, 101L, 102L), "C"));
    }

    @Test
    public void orgGroupDetailForAggregator() {
        // The null argument is the group id; with it, group 501 (tax type zzs) matches. Passing
        // "502", the qysds group, gives "[]".
        List<Map> groups = SerializationUtils.fromJsonStringToList((String) call("queryOrgGroupDetailForAggregator",
                "zzs", null, "101", Date.valueOf("2024-03-01"), Date.valueOf("2024-03-31")), Map.class);
        assertEquals(1, groups.size());
        // The ids come back from JSON as Integer values, hence 102 and 103 without the L suffix.
        assertEquals(Arrays.asList(102, 103), groups.get(0).get("orgs"));
        assertEquals("[]", call("queryOrgGroupDetailForAggregator", "zzs", "502", "101", Date.valueOf("2024-03-01"), Date.valueOf("2024-03-31")));
    }

    @Test
    public void validationTaxOrgMustInputStopsAtFirstFailure() {
        // 101 has complete data, is a taxpayer and is under taxation system 1; its code string is
        // expected to be "false".
        assertEquals("false", check(101L, true).get("code"));
        // 102's actualaddress is a single space, 103 is not a taxpayer, and 104's record is only
        // under taxation system 2. Each expects its own failure text.
        assertTrue(check(102L, true).get("failInfo").contains("维护不完整"));
        assertTrue(check(103L, true).get("failInfo").contains("非纳税主体"));
        // only the CHN taxation system counts
        assertTrue(check(104L, true).get("failInfo").contains("未维护"));
        // With needErrorMsg false, 104 is expected to give code "true" and an empty failInfo.
        Map<String, String> quiet = check(104L, false);
        assertEquals("true", quiet.get("code"));
        assertEquals("", quiet.get("failInfo"));
    }

    @Test
    public void batchValidationKeepsEarliestReason() {
        // Results are keyed by org id and give each org the same reason as the single check.
        Map<Long, Map<String, String>> result = (Map<Long, Map<String, String>>) call("batchValidationTaxOrgMustInput",
                Arrays.asList(101L, 102L, 103L, 104L), "org", true);
        assertEquals("false", result.get(101L).get("code"));
        assertTrue(result.get(102L).get("failInfo").contains("维护不完整"));
        // 103 has a complete tax main record but is no taxpayer
        assertTrue(result.get(103L).get("failInfo").contains("非纳税主体"));
        assertTrue(result.get(104L).get("failInfo").contains("未维护"));
    }

    private static Map<String, String> check(long orgId, boolean needErrorMsg) {
        // "org" is passed as the second argument in every validation call here.
        return (Map<String, String>) call("validationTaxOrgMustInput", orgId, "org", needErrorMsg);
    }

    private static List<Long> ids(List<Map<String, Object>> rows) {
        // Each "id" is cast to Long; another number type from the service would throw
        // ClassCastException.
        return rows.stream().map(m -> (Long) m.get("id")).collect(Collectors.toList());
    }

    private static Object call(String method, Object... args) {
        // The varargs array becomes the service arguments as is, so a null element is passed
        // through in its position.
        return DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", method, args);
    }

    private static void saveGroup(long id, String taxtype) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("tctb_org_group");
        group.set("id", id);
        group.set("taxtype", taxtype);
        group.set("effectdate", Date.valueOf("2024-01-01"));
        // One org (101) goes in entryentity and two (102, 103) in orgrow. The aggregator result
        // lists just the orgrow orgs.
        group.getDynamicObjectCollection("entryentity").addNew().set("org", 101L);
        group.getDynamicObjectCollection("orgrow").addNew().set("org", 102L);
        group.getDynamicObjectCollection("orgrow").addNew().set("org", 103L);
        SaveServiceHelper.save(new DynamicObject[]{group});
    }

    // fieldValues alternates field name and value. An odd count throws
    // ArrayIndexOutOfBoundsException on fieldValues[i + 1].
    private static void save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
    }
}
