/** Stand-in for the kd.bos platform's DataSet: rows read once, in order, with in-memory filter, where and join. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Reading (hasNext/next or the iterator) consumes rows; filter, where and join work on the
 * rows not read yet.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private static final DBRoute WHERE_ROUTE = DBRoute.of("kd_algo_where");

    private static int whereTableSeq;

    private final List<String> columns;

    private final List<Object[]> rows;

    private int cursor;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("DataSet has no more rows");
        }
        return new Row(columns, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public DataSet filter(FilterFunction function) {
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : remaining()) {
            if (function.test(new Row(columns, row))) {
                kept.add(row);
            }
        }
        return new DataSet(columns, kept);
    }

    /**
     * Keeps the rows that meet an SQL condition over the DataSet's fields. The rows are copied
     * into a table of an H2 work database and the condition runs there as a WHERE clause. Columns
     * are typed by their values; if the condition compares a typed column with a value H2 cannot
     * convert (e.g. a number with ' '), it is run again on text columns.
     */
    public DataSet where(String condition) {
        List<Object[]> remaining = remaining();
        List<Object[]> kept = new ArrayList<>();
        synchronized (DataSet.class) {
            List<Integer> indexes;
            try {
                indexes = whereIndexes(remaining, condition, true);
            } catch (SQLException e) {
                if (!"22018".equals(e.getSQLState())) {
                    throw new RuntimeException("DataSet.where failed: " + e.getMessage() + " [" + condition + "]", e);
                }
                try {
                    indexes = whereIndexes(remaining, condition, false);
                } catch (SQLException e2) {
                    throw new RuntimeException("DataSet.where failed: " + e2.getMessage() + " [" + condition + "]", e2);
                }
            }
            for (Integer index : indexes) {
                kept.add(remaining.get(index));
            }
        }
        return new DataSet(columns, kept);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType joinType) {
        return new JoinDataSet(this, right, joinType);
    }

    List<String> columns() {
        return columns;
    }

    List<Object[]> remaining() {
        return rows.subList(cursor, rows.size());
    }

    /**
     * Position of a field, ignoring case; -1 (or an exception when required) if absent.
     */
    static int indexOf(List<String> columns, String field, boolean required) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(field)) {
                return i;
            }
        }
        if (required) {
            throw new IllegalArgumentException("DataSet has no field '" + field + "'; fields: " + columns);
        }
        return -1;
    }

    private List<Integer> whereIndexes(List<Object[]> data, String condition, boolean typed) throws SQLException {
        Connection conn = DB.connection(WHERE_ROUTE);
        String table = "KD_WHERE_" + (++whereTableSeq);
        StringBuilder create = new StringBuilder("CREATE LOCAL TEMPORARY TABLE ").append(table).append(" (KD_ROW_INDEX INT");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
        for (int c = 0; c < columns.size(); c++) {
            create.append(", \"").append(columns.get(c).toUpperCase()).append("\" ").append(typed ? sqlType(data, c) : "VARCHAR");
            insert.append(", ?");
        }
        create.append(')');
        insert.append(')');
        try (Statement st = conn.createStatement()) {
            st.execute(create.toString());
            try (PreparedStatement ps = conn.prepareStatement(insert.toString())) {
                for (int r = 0; r < data.size(); r++) {
                    Object[] row = data.get(r);
                    ps.setInt(1, r);
                    for (int c = 0; c < columns.size(); c++) {
                        Object value = row[c];
                        if (value != null && !typed) {
                            value = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
                        } else if (value instanceof Date && !(value instanceof java.sql.Timestamp)) {
                            value = new java.sql.Timestamp(((Date) value).getTime());
                        }
                        ps.setObject(c + 2, value);
                    }
                    ps.addBatch();
                }
                if (!data.isEmpty()) {
                    ps.executeBatch();
                }
            }
            List<Integer> indexes = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT KD_ROW_INDEX FROM " + table + " WHERE " + condition + " ORDER BY KD_ROW_INDEX")) {
                while (rs.next()) {
                    indexes.add(rs.getInt(1));
                }
            }
            return indexes;
        } finally {
            try (Statement st = conn.createStatement()) {
                st.execute("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    private static String sqlType(List<Object[]> data, int column) {
        String type = null;
        for (Object[] row : data) {
            Object value = row[column];
            if (value == null) {
                continue;
            }
            String valueType;
            if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
                valueType = "BIGINT";
            } else if (value instanceof Number) {
                valueType = "DECFLOAT";
            } else if (value instanceof Boolean) {
                valueType = "BOOLEAN";
            } else if (value instanceof Date) {
                valueType = "TIMESTAMP";
            } else {
                valueType = "VARCHAR";
            }
            if (type == null) {
                type = valueType;
            } else if (!type.equals(valueType)) {
                type = ("BIGINT".equals(type) || "DECFLOAT".equals(type)) && ("BIGINT".equals(valueType) || "DECFLOAT".equals(valueType))
                        ? "DECFLOAT" : "VARCHAR";
            }
        }
        return type == null ? "VARCHAR" : type;
    }
}
