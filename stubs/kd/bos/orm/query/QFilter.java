// Stand-in for the Kingdee Cosmic platform's query filter, evaluated in memory: "=", "!=", "in", and "and".
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    /** 行是否满足本条件及其 and 的条件 */
    public boolean test(DynamicObject row) {
        Object actual = key(read(row, property));
        boolean match;
        switch (cp) {
            case "=":
                match = Objects.equals(actual, key(value));
                break;
            case "!=":
                match = !Objects.equals(actual, key(value));
                break;
            case "in":
                match = values().stream().anyMatch(one -> Objects.equals(actual, key(one)));
                break;
            default:
                // This stub evaluates only "=", "!=" and "in" and throws on any other operator,
                // while the platform's QFilter also accepts operators such as ">" and "like".
                throw new UnsupportedOperationException("QFilter cp " + cp);
        }
        return match && ands.stream().allMatch(filter -> filter.test(row));
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static Object read(DynamicObject row, String path) {
        Object current = row;
        for (String part : path.split("\\.")) {
            if (current instanceof DynamicObject) {
                current = ((DynamicObject) current).get(part);
            } else if (current == null || !"id".equals(part)) {
                // 引用只存了 id 时，只有 .id 能取到值
                return null;
            }
        }
        return current;
    }

    /** 比较用的值：引用取 id，布尔取 "1"/"0"，整数、日期取数字 */
    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            return key(((DynamicObject) value).get("id"));
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            return String.valueOf(((Number) value).longValue());
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
