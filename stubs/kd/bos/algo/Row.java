/** Stand-in for the kd.bos platform's Row: one DataSet row; field names are case-insensitive. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class Row {

    private final List<String> columns;

    private final Object[] values;

    Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object get(String field) {
        return values[DataSet.indexOf(columns, field, true)];
    }

    public String getString(String field) {
        Object value = get(field);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public Double getDouble(String field) {
        Object value = get(field);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
