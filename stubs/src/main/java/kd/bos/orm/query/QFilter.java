// Stand-in for the host platform: a query filter "property operator value", joined by "and".
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter on one property path; filters joined by {@code and} must all hold. The store
 * ({@code kd.bos.orm.MemoryStore}) evaluates "=" and "in" (a collection or an array); code
 * that evaluates filters itself reads them through the getters.
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters joined to this one by {@code and}. */
    public List<QFilter> getAnds() {
        return ands;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + valueText(value));
        ands.forEach(f -> s.append(" and (").append(f).append(')'));
        return s.toString();
    }

    private static String valueText(Object v) {
        if (v instanceof Object[]) {
            return java.util.Arrays.toString((Object[]) v);
        }
        return String.valueOf(v);
    }
}
