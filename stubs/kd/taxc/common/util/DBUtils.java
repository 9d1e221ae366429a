/** Replacement of the shared tax library's DBUtils: plain SQL over a route (taxc unless named), handed on to kd.bos.db.DB. */
package kd.taxc.common.util;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBUtils {

    private static final DBRoute TAXC = DBRoute.of("taxc");

    public static List<Map<String, Object>> query(String sql) {
        return query(TAXC, sql);
    }

    public static List<Map<String, Object>> query(String routeKey, String sql) {
        return query(DBRoute.of(routeKey), sql);
    }

    /**
     * One map per row, keyed by the upper-case column label.
     */
    private static List<Map<String, Object>> query(DBRoute route, String sql) {
        return DB.query(route, sql, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>(count * 2);
                for (int i = 1; i <= count; i++) {
                    row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static void execute(String sql) {
        DB.execute(TAXC, sql);
    }

    public static void executeBatch(String sql, List<Object[]> params) {
        DB.executeBatch(TAXC, sql, params);
    }

    public static long getLongId(String table) {
        return DB.genLongId(table);
    }

    public static long[] getLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }
}
