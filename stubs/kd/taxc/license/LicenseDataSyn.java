/**
 * Replacement of the shared tax library's licence data sync: writes the tctb_license_from rows of
 * a licence group for the licensed version.
 */
package kd.taxc.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LicenseDataSyn {

    private LicenseDataSyn() {
    }

    /**
     * One row per org of {@code orgs} that is a tax org ({@code taxOrgs}, keyed by id text): its
     * unified social credit code, and the status, users and dates of its tctb_license row, or
     * status "A" (not yet activated) when it has none.
     */
    public static void sysData(String group, Map<String, DynamicObject> taxOrgs, DynamicObjectCollection licenses,
                               DynamicObjectCollection orgs) {
        Map<Long, DynamicObject> licenseByOrg = new HashMap<>();
        for (DynamicObject license : licenses) {
            licenseByOrg.put(license.getLong("orgfield"), license);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject org : orgs) {
            DynamicObject taxOrg = taxOrgs.get(org.getString("id"));
            if (taxOrg == null) {
                continue;
            }
            DynamicObject license = licenseByOrg.get(org.getLong("id"));
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("tctb_license_from");
            row.set("orgid", org.getLong("id"));
            row.set("group", Long.parseLong(group));
            row.set("ver", LicenseGroupUtil.getVersion());
            row.set("unifiedsocialcode", taxOrg.getString("unifiedsocialcode"));
            row.set("licensestatus", license == null ? "A" : license.getString("licensestatus"));
            if (license != null) {
                for (String field : new String[]{"activeuserid", "canceluserid", "activedate", "canceldate"}) {
                    row.set(field, license.get(field));
                }
            }
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
