/** Stand-in for the kd.bos platform's DB: SQL handed on to H2, one in-memory database per route key. */
package kd.bos.db;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.google.common.io.Resources;

import kd.bos.algo.DataSet;

/**
 * Each route key is an H2 in-memory database (MySQL compatibility mode), created on first use by
 * running the classpath script schema/&lt;route&gt;.sql (statements end with ";" at line end; no
 * script gives an empty database). Statements commit as they run.
 */
public class DB {

    /** The H2 URL settings every stand-in database uses. */
    private static final String H2_SETTINGS = ";MODE=MySQL;DB_CLOSE_DELAY=-1";

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    private static final AtomicLong ID_SEQ = new AtomicLong(1_000_000_000_000_000_000L);

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /**
     * Reads all rows at once; the DataSet's columns are the result's column labels.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            List<String> columns = new ArrayList<>(count);
            for (int i = 1; i <= count; i++) {
                columns.add(meta.getColumnLabel(i));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[count];
                for (int i = 1; i <= count; i++) {
                    row[i - 1] = readValue(rs.getObject(i));
                }
                rows.add(row);
            }
            return new DataSet(columns, rows);
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        // Every statement holds the class lock and runs on the single connection kept for its
        // route, so calls from different threads run one at a time, whereas the platform draws
        // connections from a pool.
        synchronized (DB.class) {
            try (PreparedStatement ps = prepare(route, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw failure(route, sql, e);
            }
        }
    }

    /**
     * Returns true once the statement has run; a failing statement throws.
     */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        synchronized (DB.class) {
            try (PreparedStatement ps = prepare(route, sql, params)) {
                ps.execute();
                return true;
            } catch (SQLException e) {
                throw failure(route, sql, e);
            }
        }
    }

    /**
     * One statement run once per parameter row; answers the update count of each row.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        synchronized (DB.class) {
            try (PreparedStatement ps = connection(route).prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    setParams(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            } catch (SQLException e) {
                throw failure(route, sql, e);
            }
        }
    }

    /**
     * Ids are unique in the process, whatever the table.
     */
    public static long genLongId(String table) {
        return ID_SEQ.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID_SEQ.incrementAndGet();
        }
        return ids;
    }

    public static String genStringId(String table) {
        return String.valueOf(ID_SEQ.incrementAndGet());
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(ID_SEQ.incrementAndGet());
        }
        return ids;
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection(route).prepareStatement(sql);
        setParams(ps, params);
        return ps;
    }

    private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toJdbc(params[i]));
        }
    }

    /**
     * java.util.Date goes in as a timestamp, a Character as text.
     */
    private static Object toJdbc(Object value) {
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)
                && !(value instanceof java.sql.Time)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static Object readValue(Object value) throws SQLException {
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        return value;
    }

    private static RuntimeException failure(DBRoute route, String sql, Exception e) {
        return new RuntimeException("SQL failed on route " + route + ": " + e.getMessage() + " [" + sql + "]", e);
    }

    /** The connection of the route's in-memory database, opened (and given its schema) on first use. */
    public static synchronized Connection connection(DBRoute route) throws SQLException {
        String key = route.getRouteKey();
        Connection conn = CONNECTIONS.get(key);
        if (conn == null) {
            conn = DriverManager.getConnection("jdbc:h2:mem:" + key + H2_SETTINGS, "sa", "");
            runSchema(conn, key);
            CONNECTIONS.put(key, conn);
        }
        return conn;
    }

    /**
     * Runs schema/&lt;route&gt;.sql from the classpath, statement by statement.
     */
    private static void runSchema(Connection conn, String routeKey) throws SQLException {
        String script = readResource("schema/" + routeKey + ".sql");
        if (script == null) {
            return;
        }
        for (String statement : script.split(";[ \\t]*(\\r?\\n|$)")) {
            if (statement.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                continue;
            }
            try (PreparedStatement ps = conn.prepareStatement(statement)) {
                ps.execute();
            } catch (SQLException e) {
                throw new SQLException("schema/" + routeKey + ".sql: " + e.getMessage() + " [" + statement.trim() + "]", e);
            }
        }
    }

    /** The text of a classpath resource, null when there is none. */
    public static String readResource(String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = (loader == null ? DB.class.getClassLoader() : loader).getResource(path);
        try {
            return url == null ? null : Resources.toString(url, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }
}
