/** Replacement of the shared tax library's FlexFieldBusiness: stores flex value sets and gives their ids. */
package kd.taxc.bdtaxr.business.bos;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.taxc.bdtaxr.common.enums.bos.FlexFieldTypeEnum;

/**
 * Flex value sets (flex field -> value) live in the sys route's t_bas_flex_value, one row per
 * distinct value set of a flex type, so the same values always get the same id.
 */
public class FlexFieldBusiness {

    private static final DBRoute ROUTE = DBRoute.of("sys");

    /**
     * @param flexDatas key -> flex field data (as TaxOrgMappingFlexHelper gives it)
     * @return key -> flex value id; a key with no flex data gets none
     */
    public static Map<String, Long> saveFlexValue(Map<String, Map<String, Object>> flexDatas, FlexFieldTypeEnum type) {
        Map<String, Long> ids = new HashMap<>(8);
        Map<String, Long> idByValue = new HashMap<>(8);
        for (Map.Entry<String, Map<String, Object>> entry : flexDatas.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            Map<String, String> sorted = new TreeMap<>();
            entry.getValue().forEach((field, value) -> sorted.put(field, value == null ? null : String.valueOf(value)));
            ids.put(entry.getKey(), idByValue.computeIfAbsent(SerializationUtils.toJsonString(sorted), value -> findOrInsert(type, value)));
        }
        return ids;
    }

    private static Long findOrInsert(FlexFieldTypeEnum type, String value) {
        Long id = DB.query(ROUTE, "SELECT fid FROM t_bas_flex_value WHERE ftype = ? AND fvalue = ?", new Object[]{type.name(), value},
                (ResultSetHandler<Long>) rs -> rs.next() ? rs.getLong(1) : null);
        if (id == null) {
            id = DB.genLongId("t_bas_flex_value");
            DB.execute(ROUTE, "INSERT INTO t_bas_flex_value (fid,ftype,fvalue) VALUES (?,?,?)", new Object[]{id, type.name(), value});
        }
        return id;
    }
}
