/** Replacement of the shared tax library's TreeUtils: org lists read from the stored orgs (bos_org). */
package kd.taxc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {

    private static final String ORG = "bos_org";
    private static final String ORG_FIELDS = "id,number,name,status,enable";

    public static DynamicObjectCollection getOrgLists() {
        return QueryServiceHelper.query(ORG, ORG_FIELDS, new QFilter[0]);
    }

    /**
     * Orgs whose every named field holds one of its listed values.
     */
    public static DynamicObjectCollection queryOrgListByCondition(Map<String, List<Object>> condition) {
        List<QFilter> filters = new ArrayList<>(condition.size());
        for (Map.Entry<String, List<Object>> entry : condition.entrySet()) {
            filters.add(new QFilter(entry.getKey(), "in", entry.getValue()));
        }
        return QueryServiceHelper.query(ORG, ORG_FIELDS, filters.toArray(new QFilter[0]));
    }
}
