/** Stand-in for the kd.bos platform's QFilter: a condition on an entity property path, combined with and/or. */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.annotation.JSONType;
import com.alibaba.fastjson2.reader.ObjectReader;
import com.alibaba.fastjson2.writer.ObjectWriter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Operators: = != &gt;= &lt;= in, is null, is not null. Comparisons follow SQL: a null on either
 * side fails every operator but "is null". Numbers compare by value whatever their Java type (also against numeric text), a
 * DynamicObject stands for its primary key, booleans match 1/0 and "1"/"0". and/or apply from left
 * to right: a.and(b).or(c) is (a and b) or c. JSON (fastjson): {"property", "cp", "value",
 * "nests": [{"op": "and"|"or", "filter": {...}}]}.
 */
@JSONType(serializer = QFilter.JsonWriter.class, deserializer = QFilter.JsonReader.class)
public class QFilter {

    private static final String AND = "and";

    private static final String OR = "or";

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{AND, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{OR, filter});
        return this;
    }

    /**
     * Evaluates the filter for one record. valuesOf gives the values of a property path for the
     * record: several when the path runs through entry rows (the condition holds when any of them
     * meets it), none when there is no such row.
     */
    public boolean matches(Function<String, List<Object>> valuesOf) {
        boolean result = false;
        for (Object candidate : valuesOf.apply(property.trim())) {
            if (compare(candidate, cp, value)) {
                result = true;
                break;
            }
        }
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            if (AND.equals(nest[0])) {
                result = result && filter.matches(valuesOf);
            } else {
                result = result || filter.matches(valuesOf);
            }
        }
        return result;
    }

    private static boolean compare(Object left, String cp, Object right) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        switch (op) {
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "=":
                return equal(left, right);
            case "!=":
                return left != null && right != null && !equal(left, right);
            case ">=":
                return left != null && right != null && order(left, right) >= 0;
            case "<=":
                return left != null && right != null && order(left, right) <= 0;
            case "in":
                return in(left, right);
            default:
                throw new IllegalArgumentException("QFilter: unknown operator '" + cp + "'");
        }
    }

    private static boolean in(Object left, Object right) {
        if (left == null || right == null) {
            return false;
        }
        for (Object item : items(right)) {
            if (equal(left, item)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean equal(Object left, Object right) {
        return left != null && right != null && order(left, right) == 0;
    }

    /**
     * Orders two non-null values: numbers by value, dates by time, booleans as 1/0, else as text.
     */
    private static int order(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        if (a instanceof Boolean || b instanceof Boolean) {
            return Integer.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Long ta = time(a);
            Long tb = time(b);
            if (ta != null && tb != null) {
                return Long.compare(ta, tb);
            }
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if ((a instanceof Number || b instanceof Number) && na != null && nb != null) {
            return na.compareTo(nb);
        }
        return text(a).compareTo(text(b));
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static int bool(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0 ? 1 : 0;
        }
        String s = text(value).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s) ? 1 : 0;
    }

    private static Long time(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = text(value).trim();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(s).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(text(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    /** Writes a QFilter as {"property", "cp", "value", "nests"}. */
    public static final class JsonWriter implements ObjectWriter<QFilter> {

        @Override
        public void write(JSONWriter jsonWriter, Object object, Object fieldName, Type fieldType, long features) {
            if (object == null) {
                jsonWriter.writeNull();
                return;
            }
            jsonWriter.writeAny(toMap((QFilter) object));
        }

        private static Map<String, Object> toMap(QFilter filter) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("property", filter.property);
            map.put("cp", filter.cp);
            map.put("value", filter.value instanceof Date ? ((Date) filter.value).getTime() : filter.value);
            List<Map<String, Object>> nestMaps = new ArrayList<>();
            for (Object[] nest : filter.nests) {
                Map<String, Object> nestMap = new LinkedHashMap<>();
                nestMap.put("op", nest[0]);
                nestMap.put("filter", toMap((QFilter) nest[1]));
                nestMaps.add(nestMap);
            }
            map.put("nests", nestMaps);
            return map;
        }
    }

    /** Reads back what JsonWriter wrote. */
    public static final class JsonReader implements ObjectReader<QFilter> {

        @Override
        public QFilter readObject(JSONReader jsonReader, Type fieldType, Object fieldName, long features) {
            if (jsonReader.nextIfNull()) {
                return null;
            }
            return fromMap(jsonReader.readObject());
        }

        @SuppressWarnings("unchecked")
        private static QFilter fromMap(Map<String, Object> map) {
            QFilter filter = new QFilter((String) map.get("property"), (String) map.get("cp"), map.get("value"));
            Object nests = map.get("nests");
            if (nests instanceof Collection) {
                for (Object nest : (Collection<?>) nests) {
                    Map<String, Object> nestMap = (Map<String, Object>) nest;
                    QFilter nested = fromMap((Map<String, Object>) nestMap.get("filter"));
                    if (OR.equals(nestMap.get("op"))) {
                        filter.or(nested);
                    } else {
                        filter.and(nested);
                    }
                }
            }
            return filter;
        }
    }
}
