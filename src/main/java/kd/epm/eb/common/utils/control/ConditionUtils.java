/*
 * Checks whether one row's values pass a scheme condition, a list of filters that must all hold.
 * run walks the filters in order and asks a QFilterEvaluator about each, stopping at the first
 * that fails. The evaluator must get the row through setValues before run is called. It looks up
 * each filter's property in that map and compares the result with the filter's value under the
 * filter's compare sign, by number when both sides are numbers and by text otherwise.
 */
package kd.epm.eb.common.utils.control;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Evaluates a scheme condition (filters that all must hold) against one row's values.
 */
public class ConditionUtils {

    /**
     * Each call returns a new instance, and the class keeps no state between runs.
     */
    public static ConditionUtils get() {
        return new ConditionUtils();
    }

    /** True when every filter holds for the evaluator's values; no filter admits every row. */
    public boolean run(List<QFilter> filter, QFilterEvaluator evaluator) {
        // A null list admits the row, and so does an empty list, because the loop below never
        // runs.
        if (filter == null) {
            return true;
        }
        for (QFilter qFilter : filter) {
            // The first failing filter decides the result, so later filters are not evaluated.
            if (!evaluator.evaluate(qFilter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests one filter (field, compare, value) against a row's values. Compares: =, !=, &lt;&gt;,
     * &gt;, &gt;=, &lt;, &lt;=, in, not in. Numbers compare by value, anything else by its text.
     */
    public static class QFilterEvaluator {

        /**
         * Until setValues is called, every property reads as null, so "=" against a non-null value
         * fails and "!=" passes.
         */
        private Map<String, Object> values = Collections.emptyMap();

        public void setValues(Map<String, Object> values) {
            this.values = values;
        }

        public boolean evaluate(QFilter filter) {
            Object left = values.get(filter.getProperty());
            Object right = filter.getValue();
            // The sign is trimmed and lowercased, so " IN " matches "in"; any other sign throws.
            String cp = filter.getCP().trim().toLowerCase();
            switch (cp) {
                case "=":
                    return same(left, right);
                case "!=":
                case "<>":
                    return !same(left, right);
                case "in":
                    return contains(right, left);
                case "not in":
                    return !contains(right, left);
                case ">":
                case ">=":
                case "<":
                case "<=":
                    // If either side is null, an ordering compare gives false instead of throwing.
                    return left != null && right != null && ordered(compare(left, right), cp);
                default:
                    throw new IllegalArgumentException("unknown compare: " + filter.getCP());
            }
        }

        private static boolean ordered(int order, String cp) {
            switch (cp) {
                case ">":
                    return order > 0;
                case ">=":
                    return order >= 0;
                case "<":
                    return order < 0;
                default:
                    return order <= 0;
            }
        }

        private static boolean contains(Object values, Object value) {
            // The filter value may be a collection, an array or a single value; a single value 5
            // makes "in" behave like "= 5".
            Collection<?> items = values instanceof Collection ? (Collection<?>) values
                    : values instanceof Object[] ? Arrays.asList((Object[]) values) : Collections.singletonList(values);
            for (Object item : items) {
                if (same(value, item)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean same(Object left, Object right) {
            if (left == null || right == null) {
                // Two nulls count as the same, but null against any value does not, so "= null"
                // matches a missing field.
                return left == right;
            }
            return compare(left, right) == 0;
        }

        /** Orders two values that are not null. */
        private static int compare(Object left, Object right) {
            BigDecimal l = toNumber(left);
            BigDecimal r = toNumber(right);
            if (l != null && r != null) {
                // BigDecimal.compareTo ignores scale, so an Integer 2 and a BigDecimal 2.00
                // compare equal.
                return l.compareTo(r);
            }
            // If either side is not a Number, both compare as text; the number 10 against the text
            // "9" gives "10" < "9".
            return left.toString().compareTo(right.toString());
        }

        private static BigDecimal toNumber(Object value) {
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            if (value instanceof Number) {
                // Going through toString keeps the number's decimal text, so a Long 7 becomes
                // exactly 7.
                return new BigDecimal(value.toString());
            }
            return null;
        }
    }
}
