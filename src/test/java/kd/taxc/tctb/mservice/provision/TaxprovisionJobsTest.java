/*
 * Builds a provision item, a dimension rule and a share plan for org 1, and inserts flex property
 * rows and a declaration row with plain SQL. create then calls createTaxprovision once in the
 * @BeforeClass method, and the created bills are loaded into BILLS keyed by accounting org. The
 * tests only inspect the stored response, its messages and those bills, so they depend on create
 * having run first.
 */
package kd.taxc.tctb.mservice.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;

/**
 * TaxprovisionService.createTaxprovision through the platform's dispatch. Org 1 shares a rule that
 * provisions by accounting org (its bills split by the details' accountorg); org 2 has none.
 */
@SuppressWarnings("unchecked")
public class TaxprovisionJobsTest {

    /**
     * Single quotes are swapped for double quotes to make valid JSON. Under tax org 1, account org
     * 5 has two taxitem 71 details (10.5 and 4.5) whose flex dimensions are the same pair in a
     * different order, plus a 72 detail with taxplan 777. Account org 6 has one detail. Tax org 2
     * sends bizdimensionid 302 as a number.
     */
    private static final String REQUEST = ("[{'taxorg':1,'taxtype':10,'accountorg':1,'entitynumber':'DG-001','sourcedrafttype':'底稿',"
            + "'startdate':'2024-04-01','total':99,'details':["
            + "{'accountorg':5,'taxitem':71,'sjjt':10.5,'flexdims':[{'bizdimensiontype':'bos_org','bizdimensionid':'301'},"
            + "{'bizdimensiontype':'bd_admindivision','bizdimensionid':'44'}]},"
            + "{'accountorg':5,'taxitem':71,'sjjt':4.5,'flexdims':[{'bizdimensiontype':'bd_admindivision','bizdimensionid':'44'},"
            + "{'bizdimensiontype':'bos_org','bizdimensionid':'301'}]},"
            + "{'accountorg':5,'taxitem':72,'sjjt':1,'taxplan':777,'bizdimensiontype':'bos_org','bizdimensionid':'302'},"
            + "{'accountorg':6,'taxitem':71,'sjjt':3}]},"
            + "{'taxorg':2,'taxtype':10,'accountorg':7,'entitynumber':'DG-002','sourcedrafttype':'底稿','total':50,'details':["
            + "{'accountorg':8,'taxitem':71,'sjjt':2,'bizdimensiontype':'bos_org','bizdimensionid':302}]}]").replace('\'', '"');

    private static Map<?, ?> result;
    private static List<Map<?, ?>> messages;
    private static final Map<Long, DynamicObject> BILLS = new HashMap<>();

    @BeforeClass
    public static void create() {
        // Tax type 10 under the CHN taxation system matches the 'taxtype':10 of both request
        // headers.
        DynamicObject item = save(obj("itp_proviston_item", "taxtype", 10L, "taxsystem", TaxationsysMappingEnum.CHN.getId()));
        // The rule provisions by the "accountorg,taxitem" dimensions.
        DynamicObject rule = save(obj("tctb_jtgz_rules", "provistonitem", item, "isdimprovision", true, "provisiondimension", "accountorg,taxitem"));
        // The enabled plan attaches the rule to org 1 only. Tax org 2 has no rule, so its bill
        // goes under header account org 7, not detail account org 8.
        DynamicObject plan = obj("tctb_jtgz_shareplan", "enable", "1");
        plan.getDynamicObjectCollection("ruleentity").addNew().set("rule", rule);
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", 1L);
        save(plan);
        // Maps dimension type bos_org to flex field f000001 and bd_admindivision to f000002; these
        // field names become the keys of the stored flex values.
        DB.executeBatch(DBRoute.of("sys"), "INSERT INTO t_bas_flex_property (fid,fmasterid,fflexfield,fvaluesource,fenable) VALUES (?,?,?,?,?)",
                Arrays.asList(new Object[]{1L, 1L, "f000001", "bos_org", "1"}, new Object[]{1L, 2L, "f000002", "bd_admindivision", "1"}));
        // The declaration with bill number DG-001 carries accrual plan 900, which the DG-001 rows
        // without a taxplan of their own are expected to take.
        DB.execute(DBRoute.of("taxc"), "INSERT INTO t_tpo_declare_main_tsd (fid,fbillno,faccrualplan) VALUES (?,?,?)", new Object[]{1L, "DG-001", 900L});
        result = SerializationUtils.fromJsonString(create(REQUEST), Map.class);
        messages = (List<Map<?, ?>>) result.get("data");
        // Each message maps a source number to a created bill number, so the map values are the
        // bill numbers to load.
        List<Object> numbers = messages.stream().flatMap(m -> m.values().stream()).collect(Collectors.toList());
        for (DynamicObject bill : BusinessDataServiceHelper.load("itp_proviston_taxes", "id", new QFilter[]{new QFilter("billno", "in", numbers)})) {
            // Keyed by account org; two bills with the same account org would overwrite each other
            // here.
            BILLS.put(bill.getLong("accountorg.id"), bill);
        }
    }

    @Test
    public void createTaxprovisionBills() {
        assertEquals(Boolean.TRUE, result.get("success"));
        // Three messages, one per bill for account orgs 5, 6 and 7; the first key is the source
        // number DG-001.
        assertEquals(3, messages.size());
        assertEquals("DG-001", messages.get(0).keySet().iterator().next());
        // All three bill numbers are distinct and start with the entity number and a dash.
        assertEquals(3, BILLS.values().stream().map(b -> b.getString("billno")).filter(n -> n.startsWith("itp_proviston_taxes-")).distinct().count());
        // An empty request array gives success false with the shown message.
        Map<?, ?> refused = SerializationUtils.fromJsonString(create("[]"), Map.class);
        assertEquals(Boolean.FALSE, refused.get("success"));
        assertEquals("参数不能为空。", refused.get("message"));
    }

    @Test
    public void billsSplitByAccountOrgOnlyWhereTheSharedRuleSaysSo() {
        // 5 and 6 come from org 1's split; 7 is org 2's header account org.
        assertEquals(new HashSet<>(Arrays.asList(5L, 6L, 7L)), BILLS.keySet());
        assertEquals(1L, BILLS.get(6L).getLong("taxorg.id"));
        assertEquals(2L, BILLS.get(7L).getLong("taxorg.id"));
    }

    @Test
    public void rowsOfSameTaxItemAndDimensionsAreMergedAndSummed() {
        DynamicObject bill = BILLS.get(5L);
        assertEquals(2, bill.getDynamicObjectCollection("taxesentryentity").size());
        // The two 71 rows merge into one: 10.5 + 4.5 = 15. The total is 15 + 1 = 16 from the rows,
        // not the request's 99; compareTo ignores scale.
        assertEquals(0, new BigDecimal("15").compareTo(row(bill, 71L).getBigDecimal("jtsj")));
        assertEquals(0, new BigDecimal("16").compareTo(bill.getBigDecimal("total")));
    }

    @Test
    public void rowsCarryStoredFlexValueIdsAndTaxPlans() {
        DynamicObject merged = row(BILLS.get(5L), 71L);
        // The merged row's flex id points to a JSON value keyed by flex field. Both orderings of
        // the dimensions produce this one value.
        assertEquals("{\"f000001\":\"301\",\"f000002\":\"44\"}", flexValue(merged.getLong("flexbizdims")));
        long single = row(BILLS.get(5L), 72L).getLong("flexbizdims");
        assertEquals("{\"f000001\":\"302\"}", flexValue(single));
        // Different dimensions give a different flex id, while the same single dimension (302)
        // sent as a string or as a number gives the same id.
        assertNotEquals(single, merged.getLong("flexbizdims"));
        // the same dimension sent as a JSON number
        assertEquals(single, row(BILLS.get(7L), 71L).getLong("flexbizdims"));
        // A detail without dimensions gets flex id 0.
        assertEquals(0L, row(BILLS.get(6L), 71L).getLong("flexbizdims"));
        // Merged row 71 takes plan 900 from the declaration, row 72 keeps its 777, and DG-002 has
        // no declaration, so its row gets 0.
        assertEquals(900L, merged.getLong("taxplan"));
        assertEquals(777L, row(BILLS.get(5L), 72L).getLong("taxplan"));
        assertEquals(0L, row(BILLS.get(7L), 71L).getLong("taxplan"));
    }

    private static String create(String json) {
        return (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision", json);
    }

    private static DynamicObject row(DynamicObject bill, long taxitem) {
        // Returns the first entry with that tax item; get throws NoSuchElementException when none
        // exists.
        return bill.getDynamicObjectCollection("taxesentryentity").stream().filter(r -> r.getLong("taxitem") == taxitem).findFirst().get();
    }

    private static String flexValue(long id) {
        // Returns the stored fvalue for the flex id, or null when no row has that id.
        return DB.query(DBRoute.of("sys"), "SELECT fvalue FROM t_bas_flex_value WHERE fid = ?", new Object[]{id},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    private static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
