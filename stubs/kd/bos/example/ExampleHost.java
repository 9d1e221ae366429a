/** Stand-in for the kd.bos host in the example: puts a little data in, then calls the app the way the platform does. */
package kd.bos.example;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.business.dtx.TaxcDtxService;
import kd.taxc.tctb.mservice.ServiceFactory;
import kd.taxc.tctb.mservice.upgrade.TaxinfoMainUpgradeService;

public class ExampleHost {

    public static void main(String[] args) {
        for (long id = 1; id <= 3; id++) {
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", id);
            org.set("number", "ORG-" + id);
            org.set("name", "组织" + id);
            org.set("status", "C");
            org.set("enable", "1");
            DynamicObject taxOrg = BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
            taxOrg.set("id", id);
            taxOrg.set("org", id);
            taxOrg.set("licensestatus", "A");
            SaveServiceHelper.save(new DynamicObject[]{org, taxOrg});
        }

        // A service call, dispatched as another app makes it.
        Object orgs = DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgService", "getOrgLists");
        System.out.println("OrgService.getOrgLists -> " + orgs);

        // An upgrade service, run as the upgrade runner runs it.
        DBRoute taxc = DBRoute.of("taxc");
        DB.execute(taxc, "insert into t_tctb_tax_main (fid, fnumber, faccountingstandards) values (?, ?, ?)",
                new Object[]{11L, "TM-1", "1"});
        DB.execute(taxc, "insert into t_tctb_tax_main (fid, fnumber, faccountingstandards) values (?, ?, ?)",
                new Object[]{12L, "TM-2", "3"});
        UpgradeResult result = new TaxinfoMainUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "taxc", "example.sql");
        System.out.println("TaxinfoMainUpgradeService success=" + result.isSuccess());
        try (DataSet rows = DB.queryDataSet("example", taxc,
                "select fnumber, faccountingstandards, faccountcriterion from t_tctb_tax_main order by fid")) {
            for (Row row : rows) {
                System.out.println("  " + row.getString("fnumber") + ": standard " + row.getString("faccountingstandards")
                        + " -> criterion " + row.getLong("faccountcriterion"));
            }
        }

        // A DTX handler, got by its name and executed.
        TaxcDtxService handler = (TaxcDtxService) ServiceFactory.getService("SyncUpdateTaxOrgStatusMService");
        handler.execute("{\"status\":\"B\",\"orgIds\":[1,2]}");
        DynamicObject[] taxOrgs = BusinessDataServiceHelper.load("bastax_taxorg", "org,licensestatus",
                new QFilter[]{new QFilter("org", "in", Arrays.asList(1L, 2L, 3L))});
        System.out.println("SyncUpdateTaxOrgStatusMService:");
        for (DynamicObject taxOrg : taxOrgs) {
            System.out.println("  org " + taxOrg.getDynamicObject("org").getString("number") + " licence status "
                    + taxOrg.getString("licensestatus"));
        }
    }
}
