/** Replacement of the bastax app's TaxOrgUpdateService: updates tax org (bastax_taxorg) records. */
package kd.bamp.bastax.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaxOrgUpdateService {

    /** Sets the licence status of the orgs' tax org records; ids may come as any number (or text). */
    public void updateLicenceStatus(List<Long> orgIds, String status) {
        List<Long> ids = new ArrayList<>();
        for (Object id : orgIds) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        DynamicObject[] taxOrgs = BusinessDataServiceHelper.load("bastax_taxorg", "licensestatus",
                new QFilter[]{new QFilter("org", "in", ids)});
        for (DynamicObject taxOrg : taxOrgs) {
            taxOrg.set("licensestatus", status);
        }
        SaveServiceHelper.update(taxOrgs);
    }
}
