/** Replacement of the shared tax library's TaxOrgMappingFlexHelper: dimension values as flex field data. */
package kd.taxc.bdtaxr.common.helper.tctb.orgmapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * Dimension values keyed by their base data entity (meta id) become flex field data keyed by the
 * flex field of the enabled flex property (sys route, t_bas_flex_property) whose value source is
 * that entity; an entity without such a property is left out.
 */
public class TaxOrgMappingFlexHelper {

    public Map<String, Object> getFlexValueByMetaId(Map<String, Object> metaValues) {
        Map<String, Object> flexValues = new HashMap<>(8);
        if (metaValues == null || metaValues.isEmpty()) {
            return flexValues;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fflexfield,fvaluesource FROM t_bas_flex_property WHERE fenable = '1' AND ", new Object[0]);
        sql.appendIn("fvaluesource", metaValues.keySet().toArray());
        sql.append(" ORDER BY fmasterid", new Object[0]);
        Map<String, String> flexFields = new HashMap<>(8);
        try (DataSet ds = DB.queryDataSet("TaxOrgMappingFlexHelper", DBRoute.of("sys"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                flexFields.putIfAbsent(row.getString("fvaluesource"), row.getString("fflexfield"));
            }
        }
        for (Map.Entry<String, String> entry : flexFields.entrySet()) {
            flexValues.put(entry.getValue(), metaValues.get(entry.getKey()));
        }
        return flexValues;
    }
}
