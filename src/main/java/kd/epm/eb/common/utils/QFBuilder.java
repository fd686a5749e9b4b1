/*
 * Gathers QFilter objects in the order they are added, skipping nulls, so optional conditions can
 * be passed to queries as one array.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query filters.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(16);

    /** Adds a filter; null is ignored. */
    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public void clear() {
        filters.clear();
    }

    /**
     * Builds a new array on each call, so later adds do not change an array already returned.
     */
    public QFilter[] toArrays() {
        return filters.toArray(new QFilter[0]);
    }
}
