// Stand-in for the host platform: the in-memory data store behind the ORM service helpers.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;

/**
 * The one in-memory store: saved objects by entity name, in saved order, each with its entry
 * rows. Ids are unique across entities, so a reference held as an id is found anywhere. Reads
 * hand out copies; a load cache serves {@code loadSingleFromCache} until the entity is saved,
 * deleted or its cache cleared.
 */
public final class MemoryStore {

    private static final Pattern AS = Pattern.compile("(?i)\\s+as\\s+");

    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private static Map<String, LinkedHashMap<Long, DynamicObject>> data = new HashMap<>(16);

    private static final Map<String, Map<String, DynamicObject>> CACHE = new HashMap<>(16);

    private MemoryStore() {
    }

    /** Empties the store and its load cache and deletes all rows of every table of the database. */
    public static synchronized void reset() {
        data.clear();
        CACHE.clear();
        DBRoute route = DBRoute.of("epm");
        List<String> tables = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("reset", route,
                "select table_name from information_schema.tables where table_schema = 'PUBLIC'", null)) {
            for (Row row : ds) {
                tables.add(row.getString("table_name"));
            }
        }
        tables.forEach(t -> DB.execute(route, new SqlBuilder().append("delete from " + t)));
    }

    /** Drops the load cache of one entity. */
    public static synchronized void clearCache(String entityName) {
        CACHE.remove(entityName);
    }

    /**
     * Stores a copy of the object (and its entry rows) under the entity name, giving the object
     * and its entry rows an id from {@link DB#genGlobalLongId()} where the id is 0 or unset.
     */
    public static synchronized void save(String entityName, DynamicObject obj) {
        assignId(obj);
        for (String prop : obj.getPropertyNames()) {
            Object v = obj.get(prop);
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(MemoryStore::assignId);
            }
        }
        data.computeIfAbsent(entityName, k -> new LinkedHashMap<>(16)).put(obj.getLong("id"), obj.copy());
        CACHE.remove(entityName);
    }

    private static void assignId(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", DB.genGlobalLongId());
        }
    }

    /** Deletes the objects of the entity that match all filters; returns how many. */
    public static synchronized int delete(String entityName, QFilter[] filters) {
        Map<Long, DynamicObject> objs = data.getOrDefault(entityName, new LinkedHashMap<>(0));
        int before = objs.size();
        objs.values().removeIf(o -> matches(new Ctx(o, null, null), filters));
        CACHE.remove(entityName);
        return before - objs.size();
    }

    /** The saved object (or entry row) with this id in any entity, not a copy; null if absent. */
    public static synchronized DynamicObject findById(long id) {
        for (Map<Long, DynamicObject> objs : data.values()) {
            DynamicObject o = objs.get(id);
            if (o != null) {
                return o;
            }
        }
        for (Map<Long, DynamicObject> objs : data.values()) {
            for (DynamicObject o : objs.values()) {
                for (String prop : o.getPropertyNames()) {
                    Object v = o.get(prop);
                    if (!(v instanceof DynamicObjectCollection)) {
                        continue;
                    }
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        if (row.getLong("id") == id) {
                            return row;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** A copy of the object with this id in any entity; null if absent. */
    public static synchronized DynamicObject loadById(long id) {
        DynamicObject o = findById(id);
        return o == null ? null : o.copy();
    }

    /** A copy of the object of the entity with this id; null if absent. */
    public static synchronized DynamicObject load(String entityName, Object pk) {
        DynamicObject o = data.getOrDefault(entityName, new LinkedHashMap<>(0)).get(toId(pk));
        return o == null ? null : o.copy();
    }

    /** A copy of the first object of the entity matching all filters; null if none. */
    public static synchronized DynamicObject loadOne(String entityName, QFilter[] filters) {
        for (DynamicObject o : data.getOrDefault(entityName, new LinkedHashMap<>(0)).values()) {
            if (matches(new Ctx(o, null, null), filters)) {
                return o.copy();
            }
        }
        return null;
    }

    /** As {@link #loadOne}, served from the entity's load cache once found. */
    public static synchronized DynamicObject loadFromCache(String entityName, String fields, QFilter[] filters) {
        String key = fields + "|" + (filters == null ? "" : Arrays.toString(filters));
        Map<String, DynamicObject> cache = CACHE.computeIfAbsent(entityName, k -> new HashMap<>(16));
        DynamicObject o = cache.get(key);
        if (o == null) {
            o = loadOne(entityName, filters);
            if (o == null) {
                return null;
            }
            cache.put(key, o);
        }
        return o.copy();
    }

    /** The row keys of a field list: the alias, else the path itself. */
    public static List<String> fieldKeys(String fields) {
        List<String> keys = new ArrayList<>();
        parseFields(fields).forEach(f -> keys.add(f[1]));
        return keys;
    }

    /**
     * Query rows keyed by the field list's aliases (or paths), reference fields as ids. A field
     * path into an entry yields one row per entry row (one row with null entry fields when there
     * are none); filters on that entry test that row, filters on other entries any of its rows.
     */
    public static synchronized DynamicObjectCollection query(String entityName, String fields,
                                                             QFilter[] filters, String orderBy) {
        List<String[]> fieldList = parseFields(fields);
        List<DynamicObject> rows = new ArrayList<>();
        List<Ctx> ctxs = new ArrayList<>();
        for (DynamicObject head : data.getOrDefault(entityName, new LinkedHashMap<>(0)).values()) {
            for (Ctx c : expand(head, fieldList)) {
                if (!matches(c, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(entityName);
                for (String[] f : fieldList) {
                    Object v = first(values(c, f[0]));
                    row.set(f[1], v instanceof DynamicObjectCollection ? null : v);
                }
                rows.add(row);
                ctxs.add(c);
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(entityName);
        if (orderBy == null || orderBy.trim().isEmpty()) {
            result.addAll(rows);
            return result;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            order.add(i);
        }
        Comparator<Integer> cmp = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<Integer> one = (a, b) -> compareNullable(sortValue(rows.get(a), ctxs.get(a), p[0]),
                    sortValue(rows.get(b), ctxs.get(b), p[0]));
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        order.sort(cmp);
        order.forEach(i -> result.add(rows.get(i)));
        return result;
    }

    /** Stand-in helper for TX: the current contents, to restore on rollback. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>(16);
        data.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    /** Stand-in helper for TX: puts back contents taken by {@link #snapshot()}. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data = (Map<String, LinkedHashMap<Long, DynamicObject>>) snapshot;
        CACHE.clear();
    }

    private static List<String[]> parseFields(String fields) {
        List<String[]> list = new ArrayList<>();
        if (fields == null) {
            return list;
        }
        for (String f : fields.split(",")) {
            f = f.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] pa = AS.split(f, 2);
            list.add(new String[]{pa[0].trim(), pa.length > 1 ? pa[1].trim() : pa[0].trim()});
        }
        return list;
    }

    /** One context per row of the first entry that the field list goes into, else the header. */
    private static List<Ctx> expand(DynamicObject head, List<String[]> fieldList) {
        for (String[] f : fieldList) {
            int dot = f[0].indexOf('.');
            if (dot < 0) {
                continue;
            }
            String entry = f[0].substring(0, dot);
            Object v = head.get(entry);
            if (!(v instanceof DynamicObjectCollection)) {
                continue;
            }
            List<Ctx> list = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                list.add(new Ctx(head, entry, row));
            }
            if (list.isEmpty()) {
                list.add(new Ctx(head, entry, null));
            }
            return list;
        }
        return Collections.singletonList(new Ctx(head, null, null));
    }

    private static List<Object> values(Ctx c, String path) {
        int dot = path.indexOf('.');
        List<Object> vals;
        if (c.entry != null && dot > 0 && path.substring(0, dot).equalsIgnoreCase(c.entry)) {
            vals = c.row == null ? Collections.emptyList() : c.row.getAll(path.substring(dot + 1));
        } else {
            vals = c.head.getAll(path);
        }
        List<Object> out = new ArrayList<>(vals.size() + 1);
        vals.forEach(v -> out.add(v instanceof DynamicObject ? (Object) ((DynamicObject) v).getLong("id") : v));
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static Object first(List<Object> vals) {
        return vals.isEmpty() ? null : vals.get(0);
    }

    private static Object sortValue(DynamicObject row, Ctx c, String key) {
        return row.getPropertyNames().contains(key) ? row.get(key) : first(values(c, key));
    }

    private static boolean matches(Ctx c, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !matches(c, f)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(Ctx c, QFilter f) {
        boolean any = false;
        for (Object v : values(c, f.getProperty())) {
            if (test(v, f.getCP(), f.getValue())) {
                any = true;
                break;
            }
        }
        if (!any) {
            return false;
        }
        for (QFilter and : f.getAnds()) {
            if (!matches(c, and)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Object v, String cp, Object value) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return eq(v, value);
            case "in":
                return asList(value).stream().anyMatch(x -> eq(v, x));
            // The platform's filters also accept comparison operators such as >, < and like, but
            // this stub accepts only = and in and throws on any other operator.
            default:
                throw new IllegalArgumentException("operator not supported by the stand-in: " + cp);
        }
    }

    private static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) value));
        } else {
            list.add(value);
        }
        return list;
    }

    /** Equality as the host compares: numbers by value, a reference by its id, unset as 0 or "". */
    private static boolean eq(Object a, Object b) {
        a = a instanceof DynamicObject ? (Object) ((DynamicObject) a).getLong("id") : a;
        b = b instanceof DynamicObject ? (Object) ((DynamicObject) b).getLong("id") : b;
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || other.toString().trim().isEmpty()
                    || isNumber(other) && new BigDecimal(other.toString().trim()).signum() == 0;
        }
        return compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        if (isNumber(a) && isNumber(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static int compareNullable(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    private static boolean isNumber(Object o) {
        if (o instanceof Double || o instanceof Float) {
            return !Double.isNaN(((Number) o).doubleValue()) && !Double.isInfinite(((Number) o).doubleValue());
        }
        return o instanceof Number || o instanceof String && NUMBER.matcher(((String) o).trim()).matches();
    }

    private static long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            return ((DynamicObject) pk).getLong("id");
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(String.valueOf(pk).trim());
    }

    /** A header object, the entry the query goes into (or null) and the current entry row. */
    private static final class Ctx {
        final DynamicObject head;
        final String entry;
        final DynamicObject row;

        Ctx(DynamicObject head, String entry, DynamicObject row) {
            this.head = head;
            this.entry = entry;
            this.row = row;
        }
    }
}
