/*
 * Seeds four orgs and three date-bounded take relations, then calls TaxOrgTakeRelationService
 * through dispatch. The calls look up accounting orgs by tax org and tax orgs by accounting org at
 * single dates and over periods, some returning JSON that is parsed back into OrgTakeRelationVo.
 */
package kd.taxc.tctb.mservice.org;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctb.common.vo.OrgTakeRelationVo;

/**
 * Tax org 1 takes accounting org 2 from 2024-01-01 on and org 3 in the first half of 2024; tax org
 * 4 takes org 3 from 2024-07-01 on.
 */
@SuppressWarnings("unchecked")
public class TaxOrgTakeRelationJobsTest {

    /**
     * March falls inside both of tax org 1's relations. August is after the 1→3 relation ends and
     * inside 4→3.
     */
    private static final Date MARCH = Date.valueOf("2024-03-01");
    private static final Date AUGUST = Date.valueOf("2024-08-01");

    @BeforeClass
    public static void seed() {
        for (long id = 1L; id <= 4L; id++) {
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", id);
            org.set("number", "O" + id);
            org.set("name", "Org" + id);
            SaveServiceHelper.save(new DynamicObject[]{org});
        }
        // A null invalid date leaves the relation open-ended.
        relation(1L, 2L, "2024-01-01", null);
        relation(1L, 3L, "2024-01-01", "2024-06-30");
        relation(4L, 3L, "2024-07-01", null);
    }

    @Test
    public void accountingOrgsOfTaxOrgAtDate() {
        List<Map<String, Object>> orgs = (List<Map<String, Object>>) call("getOrgTakeRelation", 1L, MARCH);
        // In March tax org 1 takes Org2 and Org3; in August only Org2 remains. A null tax org
        // gives an empty list.
        assertEquals(Arrays.asList("Org2", "Org3"), orgs.stream().map(m -> m.get("name")).collect(Collectors.toList()));
        assertEquals(1, ((List<?>) call("getOrgTakeRelation", 1L, AUGUST)).size());
        assertEquals(0, ((List<?>) call("getOrgTakeRelation", null, MARCH)).size());
    }

    @Test
    public void periodTakesOverlapWhileFixNeedsTheWholePeriod() {
        Date june = Date.valueOf("2024-06-01");
        // From June 1 to August 1, the overlapping relations are 1→2, 1→3 (ends June 30) and 4→3
        // (from July 1), giving {2, 3}. A set is used because order is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(2L, 3L)),
                new HashSet<>((List<Long>) call("getOrgTakeRelation", Arrays.asList(1L, 4L), june, AUGUST)));
        // Only 1→2 covers the whole span, so the Fix variant returns 2 alone. An empty tax org
        // list gives an empty list.
        assertEquals(Collections.singletonList(2L), call("getOrgTakeRelationFix", Arrays.asList(1L, 4L), june, AUGUST));
        assertEquals(Collections.emptyList(), call("getOrgTakeRelation", Collections.emptyList(), june, AUGUST));
    }

    @Test
    public void taxOrgsOfAccountingOrgs() {
        assertEquals(Collections.singletonList(1L), call("getTaxOrgByAccountingOrg", 3L, MARCH));
        assertEquals(Collections.singletonList(4L), call("getTaxOrgByAccountingOrg", 3L, AUGUST));
        // In August, 2 belongs to 1 and 3 to 4, so both tax orgs come back in that order.
        assertEquals(Arrays.asList(1L, 4L), call("getTaxOrgByAccountingOrgs", Arrays.asList(2L, 3L), AUGUST));
        assertEquals(Collections.emptyList(), call("getTaxOrgByAccountingOrg", null, AUGUST));
    }

    @Test
    public void accountingOrgsOfTaxOrgsAsJson() {
        // From July to December, tax org 1 keeps only org 2, since 1→3 ended June 30. A null tax
        // org gives "[]".
        List<OrgTakeRelationVo> one = SerializationUtils.fromJsonStringToList((String) call("getAccountingOrgByTaxOrg",
                1L, Date.valueOf("2024-07-01"), Date.valueOf("2024-12-31")), OrgTakeRelationVo.class);
        assertEquals(1, one.size());
        assertEquals(Long.valueOf(2L), one.get(0).getAccountingOrgId());
        assertEquals("[]", call("getAccountingOrgByTaxOrg", null, MARCH, AUGUST));

        // Each query holds a tax org, a null accounting org and the March–August span, sent as one
        // JSON string.
        String query = SerializationUtils.toJsonString(Arrays.asList(new OrgTakeRelationVo(1L, null, MARCH, AUGUST),
                new OrgTakeRelationVo(4L, null, MARCH, AUGUST)));
        List<OrgTakeRelationVo> batch = SerializationUtils.fromJsonStringToList(
                (String) call("getAccountingOrgByTaxOrgBatch", query), OrgTakeRelationVo.class);
        // The result has one row per matching relation: tax org 1 with 2 and 3, and tax org 4 with
        // 3.
        assertEquals(Arrays.asList(1L, 1L, 4L), batch.stream().map(OrgTakeRelationVo::getTaxOrgId).collect(Collectors.toList()));
        // The second row is 1→3 and carries the relation's own invalid date. Comparing getTime
        // avoids depending on the date class that deserialization produces.
        assertEquals(Date.valueOf("2024-06-30").getTime(), batch.get(1).getEndDate().getTime());
        assertEquals("[]", call("getAccountingOrgByTaxOrgBatch", ""));
    }

    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxOrgTakeRelationService", method, args);
    }

    private static void relation(long taxOrg, long accountingOrg, String effect, String invalid) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("tctb_orgtakerelation");
        relation.set("taxorg", taxOrg);
        relation.set("accountingorg", accountingOrg);
        relation.set("effectdate", Date.valueOf(effect));
        relation.set("invaliddate", invalid == null ? null : Date.valueOf(invalid));
        SaveServiceHelper.save(new DynamicObject[]{relation});
    }
}
