/** Stand-in for the kd.bos platform's SqlBuilder: SQL text built in pieces together with its parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String sqlPart, Object... partParams) {
        sql.append(sqlPart);
        if (partParams != null) {
            params.addAll(Arrays.asList(partParams));
        }
        return this;
    }

    /**
     * Writes " field IN (?, ...)" with one parameter per value; no values give " field IN (NULL)",
     * which matches no row.
     */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" IN (");
        if (values == null || values.length == 0) {
            sql.append("NULL");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                params.add(values[i]);
            }
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values == null ? null : values.toArray());
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
