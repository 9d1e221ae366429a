/*
 * Seeds three orgs, three bill types, three rules and two hzsp bills once. Each HzspBillMService
 * method is then called through the dispatcher and the ids it returns are checked. Results that
 * carry no order are compared as sets. The data helper unwraps the result map, so a test can
 * assert either the returned data or, on failure, the error code.
 */
package kd.taxc.tctb.mservice.hzsp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Bill types tie business bills to hzsp bills, rules hang on bill types and share to orgs,
 * hzsp bills list the business bills they were made from.
 */
public class HzspBillJobsTest {

    private static Object data(String method, Object... args) {
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "HzspBillMService", method, args);
        // Only Boolean.TRUE counts as success; a missing or false flag returns the code instead.
        return Boolean.TRUE.equals(result.get("success")) ? result.get("data") : result.get("code");
    }

    /**
     * Builds the object but does not save it. Pairs are field then value, so an odd count of
     * strings throws on the last key.
     */
    private static DynamicObject save(String entity, long id, String... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set(kv[i], kv[i + 1]);
        }
        return obj;
    }

    private static void rule(long id, long type, long... orgs) {
        DynamicObject rule = save("tctb_hzsp_rule", id);
        rule.set("hzspbilltype", type);
        for (long org : orgs) {
            rule.getDynamicObjectCollection("shareorgentity").addNew().set("shareorg", org);
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    private static void bill(long id, String status, long... bizBills) {
        DynamicObject bill = save("tctb_hzsp_bill", id, "billstatus", status);
        for (long bizBill : bizBills) {
            bill.getDynamicObjectCollection("entryentity").addNew().set("bizbillid", bizBill);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    @BeforeClass
    public static void seed() {
        for (long org = 101L; org <= 103L; org++) {
            SaveServiceHelper.save(new DynamicObject[]{save("bos_org", org)});
        }
        // Type 1 links tpo_bill to tctb_hzsp_bill, type 2 links tpo_bill to x_hzsp, and type 3
        // links x_bill to tctb_hzsp_bill.
        SaveServiceHelper.save(new DynamicObject[]{save("tctb_hzsp_billtype", 1L, "bizbill", "tpo_bill", "hzspbill", "tctb_hzsp_bill"),
                save("tctb_hzsp_billtype", 2L, "bizbill", "tpo_bill", "hzspbill", "x_hzsp"),
                save("tctb_hzsp_billtype", 3L, "bizbill", "x_bill", "hzspbill", "tctb_hzsp_bill")});
        // Rules 11 and 12 both hang on type 1 and both share to org 102; rule 13 hangs on type 2.
        rule(11L, 1L, 101L, 102L);
        rule(12L, 1L, 102L, 103L);
        rule(13L, 2L, 101L);
        // Bill 21 is in status C and lists business bills 1 and 2; bill 22 is in status A and
        // lists 3.
        bill(21L, "C", 1L, 2L);
        bill(22L, "A", 3L);
    }

    @Test
    public void billTypesByBusinessKeyAndByHzspKey() {
        // Types 1 and 2 have tpo_bill as business bill, and types 1 and 3 have tctb_hzsp_bill as
        // hzsp bill.
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), new HashSet<>((List<Long>) data("queryHzspBillByBizKey", "tpo_bill")));
        assertEquals(new HashSet<>(Arrays.asList(1L, 3L)), new HashSet<>((List<Long>) data("queryBizBillByHzspKey", "tctb_hzsp_bill")));
        // An empty key is refused as a missing parameter rather than answered with an empty list.
        assertEquals("TAXC_PARAM_IS_NULL", data("queryHzspBillByBizKey", ""));
    }

    @Test
    public void rulesOfABillTypeAndTheOrgsTheyShareTo() {
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), new HashSet<>((List<Long>) data("queryHzspRuleByHzspBillType", 1L)));
        List<Long> orgs = (List<Long>) data("queryShareHzspRuleOrgByRuleId", Arrays.asList(11L, 12L));
        // The entries 101, 102, 102 and 103 across the two rules collapse to three orgs, so the
        // duplicate 102 is removed.
        assertEquals(3, orgs.size());
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L, 103L)), new HashSet<>(orgs));
    }

    @Test
    public void billsThatMadeAnHzspBillInTheGivenStatuses() {
        Map<Long, Boolean> made = (Map<Long, Boolean>) data("queryBillIsCreateHzspBillByBillIdAndBillKey",
                Arrays.asList(1L, 3L, 4L), "tctb_hzsp_bill", Collections.singletonList("C"));
        // 1 is listed on bill 21, which is in status C. 3 is listed only on bill 22, whose status
        // A is outside the list. 4 is on no bill, yet it still gets an entry.
        assertEquals(Boolean.TRUE, made.get(1L));
        assertEquals(Boolean.FALSE, made.get(3L));
        assertEquals(Boolean.FALSE, made.get(4L));
        // With null statuses, status no longer filters, so bill 22 counts and 3 becomes true.
        made = (Map<Long, Boolean>) data("queryBillIsCreateHzspBillByBillIdAndBillKey", Arrays.asList(1L, 3L), "tctb_hzsp_bill", null);
        assertEquals(Boolean.TRUE, made.get(3L));
    }
}
