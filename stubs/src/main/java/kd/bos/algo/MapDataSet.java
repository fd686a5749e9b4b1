// Stand-in for the host platform: a DataSet over rows already read into memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * A DataSet over a list of rows; column names match in any case.
 */
public class MapDataSet implements DataSet {

    private final String[] fieldNames;

    private final Iterator<Map<String, Object>> rows;

    public MapDataSet(List<String> fieldNames, List<Map<String, Object>> rows) {
        this.fieldNames = fieldNames.toArray(new String[0]);
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        if (!rows.hasNext()) {
            throw new NoSuchElementException();
        }
        return new MapRow(rows.next());
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MapDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MapDataSet.this.next();
            }
        };
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(fieldNames.clone());
    }

    @Override
    public void close() {
    }

    /** A row over a map, keys in any case. */
    private static final class MapRow implements Row {

        private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        MapRow(Map<String, Object> values) {
            this.values.putAll(values);
        }

        @Override
        public Object get(String col) {
            if (!values.containsKey(col)) {
                throw new IllegalArgumentException("no column " + col + " in " + values.keySet());
            }
            return values.get(col);
        }

        @Override
        public Long getLong(String col) {
            Object v = get(col);
            if (v == null || v instanceof Number) {
                return v == null ? null : ((Number) v).longValue();
            }
            String s = v.toString().trim();
            return s.isEmpty() ? null : new BigDecimal(s).longValue();
        }

        @Override
        public String getString(String col) {
            Object v = get(col);
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public Timestamp getTimestamp(String col) {
            Object v = get(col);
            if (v == null || v instanceof Timestamp) {
                return (Timestamp) v;
            }
            if (v instanceof Date) {
                return new Timestamp(((Date) v).getTime());
            }
            if (v instanceof LocalDateTime) {
                return Timestamp.valueOf((LocalDateTime) v);
            }
            return Timestamp.valueOf(v.toString().trim());
        }

        @Override
        public BigDecimal getBigDecimal(String col) {
            Object v = get(col);
            if (v == null || v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            if (v instanceof Double || v instanceof Float) {
                return BigDecimal.valueOf(((Number) v).doubleValue());
            }
            String s = v.toString().trim();
            return s.isEmpty() ? null : new BigDecimal(s);
        }
    }
}
