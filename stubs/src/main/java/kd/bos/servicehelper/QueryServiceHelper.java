// Stand-in for the host platform: queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Field lists are comma-separated paths, {@code path as alias}; rows are keyed by the alias (or
 * the path) and hold ids for reference fields. See {@link MemoryStore#query}.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        return MemoryStore.query(entityName, fields, filters, null);
    }

    /** @param orderBy e.g. "number" or "a desc, b" */
    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entityName, fields, filters, orderBy);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = MemoryStore.query(entityName, fields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return MemoryStore.loadOne(entityName, filters) != null;
    }

    /** The query rows as a DataSet whose columns are the aliases. */
    public static DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy) {
        List<String> keys = MemoryStore.fieldKeys(fields);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject o : MemoryStore.query(entityName, fields, filters, orderBy)) {
            Map<String, Object> row = new LinkedHashMap<>(keys.size() * 2);
            keys.forEach(k -> row.put(k, o.get(k)));
            rows.add(row);
        }
        return new MapDataSet(keys, rows);
    }
}
