/*
 * Checks the org group queries of TaxcOrgGroupMService against three groups that seed saves once
 * before any test. group puts the summary org in the entryentity entry and each branch in an
 * orgrow row. Every reply is a map: data unwraps its data entry and ids reads the id list from
 * column-keyed results, so lists of matching group ids are compared. A trailing status argument of
 * C leaves out G3, and where it is omitted G3 can match as well.
 */
package kd.taxc.tctb.mservice.taxcorggroup;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * G1 (2024 on, audited): org 1 summarizes branches 2 and 3. G2 (2023 only): org 2 summarizes
 * branch 3, step by step. G3: like G1 but not audited.
 */
@SuppressWarnings("unchecked")
public class TaxcOrgGroupJobsTest {

    /**
     * FROM to TO lies inside the open-ended validity of G1 and G3 and after the end of G2, so
     * period queries using them leave G2 out.
     */
    private static final Date FROM = Date.valueOf("2024-02-01");
    private static final Date TO = Date.valueOf("2024-02-29");

    @BeforeClass
    public static void seed() {
        group(1L, "G1", "zzs", "hz", "C", "2024-01-01", null, false, 1L, 2L, 3L);
        group(2L, "G2", "qysds", "dl", "C", "2023-01-01", "2023-12-31", true, 2L, 3L);
        group(3L, "G3", "zzs", "hz", "A", "2024-01-01", null, false, 1L, 2L);
    }

    @Test
    public void isFzjgOnlyForBranches() {
        // Org 2 is a branch row of G1 and counts as a branch; org 1 appears only as a summary org
        // and does not.
        assertEquals(Boolean.TRUE, data(call("isFzjg", 2L, "zzs", "1", FROM, TO, "C")));
        assertEquals(Boolean.FALSE, data(call("isFzjg", 1L, "zzs", "1", FROM, TO, "C")));
        // A null org yields a refusal map, not an exception.
        assertNullOrgRefused(call("isFzjg", null, "zzs", "1", FROM, TO, "C"));
    }

    @Test
    public void checkOrgDeclarationByWay() {
        // Org 3 is a branch of G1, declared hz; the one dl group is G2, whose tax type and
        // validity don't fit, so dl gives FALSE.
        assertEquals(Boolean.TRUE, data(call("checkOrgDeclaration", 3L, "zzs", "hz", FROM, TO, "C")));
        assertEquals(Boolean.FALSE, data(call("checkOrgDeclaration", 3L, "zzs", "dl", FROM, TO, "C")));
        assertNullOrgRefused(call("checkOrgDeclaration", null, "zzs", "hz", FROM, TO, "C"));
    }

    @Test
    public void groupsByOrgTaxTypeDeclarationAndValidity() {
        // The result maps each column path to its values: one matching group id, its two orgrow
        // entries for branches 2 and 3, and its single entryentity entry.
        Map<String, List<Long>> byDeclaration = (Map<String, List<Long>>) data(call("queryOrgGroupByDeclaration", 1L, "hz", "zzs", "C"));
        assertEquals(Collections.singletonList(1L), byDeclaration.get("id"));
        assertEquals(2, byDeclaration.get("orgrow.id").size());
        assertEquals(1, byDeclaration.get("entryentity.id").size());
        assertEquals(Arrays.asList(1L), ids(call("queryOrgGroupByTaxTypeWithValidDate", "zzs", FROM, TO, "C")));
        assertEquals(Arrays.asList(1L), ids(call("queryOrgGroupByOrgIdAndTaxTypeWithValidDate", 1L, "zzs", FROM, TO, "C")));
        // Without the status argument the non-audited G3, also summarized by org 1, joins the
        // result.
        assertEquals(Arrays.asList(1L, 3L), ids(call("queryOrgGroupByOrgIdAndTaxTypeWithValidDate", 1L, "zzs", FROM, TO)));
        Date y2023 = Date.valueOf("2023-06-01");
        // G2 is the one step group, so summary org type 2 matches it alone, and the date used
        // falls inside its validity.
        assertEquals(Arrays.asList(2L), ids(call("queryOrgGroupByOrgIdAndSummaryorgtypeWithValidDate", 3L, "2", y2023, y2023, "C")));
        assertEquals(Arrays.asList(2L), ids(call("queryOrgGroupByDeclarationWithValidDate", 2L, "qysds", "dl", y2023, TO, "C")));
        // validity overlaps the period: G2 ends in it, G1 starts in it
        assertEquals(Arrays.asList(1L, 2L), ids(call("queryOrgGroupByOrgIdWithValidDate", 3L, y2023, TO, "C")));
        // A null org is not refused by this query: it just returns an empty id list.
        assertEquals(Collections.emptyList(), ids(call("queryOrgGroupByOrgIdWithValidDate", null, y2023, TO, "C")));
    }

    @Test
    public void groupsByIdsOrgsNumberAndMultiDimension() {
        // The status filter drops the non-audited group 3, and an empty id list returns an empty
        // list.
        assertEquals(Arrays.asList(1L, 2L), data(call("queryOrgGroupByIds", Arrays.asList(1L, 2L, 3L), "C")));
        // Orgs 2 and 3 each sit in several groups, as summary org or branch, and together they
        // reach all three.
        assertEquals(Arrays.asList(1L, 2L, 3L), data(call("queryOrgGroupByOrgIds", Arrays.asList(2L, 3L))));
        // Lookup by number returns the id itself, or null data when no group has that number.
        assertEquals(2L, data(call("queryOrgGroupByNumber", "G2")));
        assertEquals(null, data(call("queryOrgGroupByNumber", "G9")));
        assertEquals(Arrays.asList(2L), ids(call("queryOrgGroupByIdsAndDeclaration", Arrays.asList(1L, 2L), "dl")));
        // Among the groups of orgs 2 and 3, G2 alone has tax type qysds with validity inside the
        // given range.
        assertEquals(Arrays.asList(2L), data(call("queryOrgGroupForMultiDimension", Arrays.asList(2L, 3L), "qysds", "1", true,
                Date.valueOf("2023-01-01"), TO)));
        assertEquals(Collections.emptyList(), data(call("queryOrgGroupByIds", Collections.emptyList(), "C")));
    }

    /**
     * Shape of the refusal for a null org: success FALSE, code TAXC_ORG_ID_IS_NULL and data FALSE.
     */
    private static void assertNullOrgRefused(Object result) {
        Map<String, Object> map = (Map<String, Object>) result;
        assertEquals(Boolean.FALSE, map.get("success"));
        assertEquals("TAXC_ORG_ID_IS_NULL", map.get("code"));
        assertEquals(Boolean.FALSE, map.get("data"));
    }

    private static List<Long> ids(Object result) {
        return ((Map<String, List<Long>>) data(result)).get("id");
    }

    private static Object data(Object result) {
        return ((Map<String, Object>) result).get("data");
    }

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxcOrgGroupMService", method, args);
    }

    /**
     * A step group gets summaryway and summaryorgtype 2 instead of 1; invalid may be null for a
     * group with no end date.
     */
    private static void group(long id, String number, String taxtype, String declaration, String status, String effect,
            String invalid, boolean step, long summaryOrg, Long... branches) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("tctb_org_group");
        group.set("id", id);
        group.set("number", number);
        group.set("taxtype", taxtype);
        group.set("declaration", declaration);
        group.set("summaryway", step ? "2" : "1");
        group.set("summaryorgtype", step ? "2" : "1");
        group.set("summarypurpose", "1");
        group.set("isstepsummary", step);
        group.set("status", status);
        group.set("effectdate", Date.valueOf(effect));
        group.set("invaliddate", invalid == null ? null : Date.valueOf(invalid));
        group.getDynamicObjectCollection("entryentity").addNew().set("org", summaryOrg);
        for (Long branch : branches) {
            group.getDynamicObjectCollection("orgrow").addNew().set("org", branch);
        }
        SaveServiceHelper.save(new DynamicObject[]{group});
    }
}
