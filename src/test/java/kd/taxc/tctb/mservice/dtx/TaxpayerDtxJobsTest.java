/*
 * Seeds tax orgs and their tax mains once, then runs two of the factory's handlers with JSON
 * payloads and checks what each wrote. The first test writes only tax mains and the second only
 * tax-org detail fields, so neither depends on the other's order. Both payloads include an id with
 * no seeded record (999), which must be passed over without failing the run.
 */
package kd.taxc.tctb.mservice.dtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.dtx.TaxcDtxService;
import kd.taxc.tctb.mservice.ServiceFactory;

/**
 * Tax orgs 201–203 (201 and 202 general taxpayers; 201 under taxation systems 1 (China)
 * and 2, 202 under 2), tax mains 301–303 of them.
 */
public class TaxpayerDtxJobsTest {

    /**
     * Sets only the id, so later loads can find each record by its fixed number.
     */
    private static DynamicObject obj(String entity, long id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        return obj;
    }

    /**
     * A name absent from the factory gives null, and the call here then fails with a
     * NullPointerException.
     */
    private static void execute(String handler, String json) {
        ((TaxcDtxService) ServiceFactory.getService(handler)).execute(json);
    }

    @BeforeClass
    public static void seed() {
        SaveServiceHelper.save(new DynamicObject[]{obj("bd_taxpayertype", 1L), obj("bd_taxationsys", 1L), obj("bd_taxationsys", 2L)});
        for (long id = 201L; id <= 203L; id++) {
            DynamicObject taxOrg = obj("bastax_taxorg", id);
            taxOrg.set("org", id);
            // 203 gets no taxpayer type, which the first test relies on.
            taxOrg.set("taxpayertype", id < 203L ? 1L : null);
            // The loop starts at 1 only for 201, so 201 gets entries for systems 1 and 2, while
            // 202 and 203 get only system 2.
            for (long sys = id == 201L ? 1L : 2L; sys <= 2L; sys++) {
                taxOrg.getDynamicObjectCollection("entryentity").addNew().set("entry_taxationsys", sys);
            }
            // Tax main ids are the tax org id plus 100, so 301 to 303.
            DynamicObject taxMain = obj("tctb_tax_main", id + 100L);
            taxMain.set("taxorg", id);
            SaveServiceHelper.save(new DynamicObject[]{obj("bos_org", id), taxOrg, taxMain});
        }
    }

    @Test
    public void taxMainsTakeTheirTaxOrgsTaxpayerTypeFromTheEffectiveDate() {
        // 301 and 302 have dates in the map, 303 belongs to the org without a type, and 999
        // matches nothing.
        execute("UpdateBusinessUnitTaxpayerTypeMService",
                "{\"chinaTaxMainId\":\"301,302,303,999\",\"effectiveDateMap\":{\"301\":\"2024-01-01\",\"302\":\"2024-02-01\"}}");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (long id = 301L; id <= 302L; id++) {
            DynamicObject taxMain = BusinessDataServiceHelper.loadSingle(id, "tctb_tax_main");
            assertEquals(1L, taxMain.getLong("taxpayertype.id"));
            DynamicObjectCollection rows = taxMain.getDynamicObjectCollection("taxpayertypeentity");
            assertEquals(1, rows.size());
            assertEquals(id == 301L ? "2024-01-01" : "2024-02-01", day.format(rows.get(0).getDate("effectivedate")));
        }
        // The org of 303 has no taxpayer type, so neither the head field nor any entry row is
        // written.
        DynamicObject noType = BusinessDataServiceHelper.loadSingle(303L, "tctb_tax_main");
        assertNull(noType.get("taxpayertype"));
        assertEquals(0, noType.getDynamicObjectCollection("taxpayertypeentity").size());
    }

    @Test
    public void taxOrgsGetTheDetailOnTheirEntryOfEachSystemAndOnTheHeadForChina() {
        // 203 is asked for system 1 but has only a system-2 entry; 999 matches no tax org.
        execute("UpdateTaxOrgTaxpayerMService", "{\"orgIdTaxationSysIdMap\":{\"201\":\"1,2\",\"202\":\"2\",\"203\":\"1\",\"999\":\"1\"},\"taxpayerDetail\":\"xgm\"}");
        DynamicObject china = BusinessDataServiceHelper.loadSingle(201L, "bastax_taxorg");
        assertEquals("xgm", china.getString("taxpayerdetail"));
        DynamicObjectCollection rows = china.getDynamicObjectCollection("entryentity");
        assertEquals("xgm", rows.get(0).getString("entry_taxpayerdetail"));
        assertEquals("xgm", rows.get(1).getString("entry_taxpayerdetail"));
        DynamicObject other = BusinessDataServiceHelper.loadSingle(202L, "bastax_taxorg");
        // 202 is mapped to system 2 only, so its head field stays empty while its single entry is
        // filled.
        assertEquals("", other.getString("taxpayerdetail"));
        assertEquals("xgm", other.getDynamicObjectCollection("entryentity").get(0).getString("entry_taxpayerdetail"));
        // 203 has no China entry: untouched
        assertEquals("", BusinessDataServiceHelper.loadSingle(203L, "bastax_taxorg").getString("taxpayerdetail"));
    }
}
