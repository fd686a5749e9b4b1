// Stand-in for the host platform: builds SQL text with bound parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SQL text plus its parameters, in order; every value is a bound parameter.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String sql) {
        this.sql.append(sql);
        return this;
    }

    /** Appends SQL with its parameters; null params add none. */
    public SqlBuilder append(String sql, Object... params) {
        this.sql.append(sql);
        if (params != null) {
            this.params.addAll(Arrays.asList(params));
        }
        return this;
    }

    /** Appends {@code column in (?,...)}; an empty array gives {@code column in (null)}, true for no row. */
    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(column).append(" in (");
        if (values == null || values.length == 0) {
            sql.append("null)");
            return this;
        }
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(')');
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
