/** Stand-in for the kd.bos platform's OrgUnitServiceHelper: facts about the stored organisations (bos_org). */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /**
     * The root organisation: the first stored bos_org without a parent; 0 when there is none.
     */
    public static long getRootOrgId() {
        DynamicObjectCollection roots = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("parent", "=", 0L)});
        return roots.isEmpty() ? 0L : roots.get(0).getLong("id");
    }
}
