// Stand-in for the host platform: a data object of an entity, holding any property by name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

/**
 * A data object without metadata: any property may be set. A reference is held either as the
 * referenced object or as its id; a dotted path such as {@code createrid.id} follows it, finding
 * an id in the store when needed.
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>(16);

    public DynamicObject(String entityName) {
        this(new DynamicObjectType(entityName));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    /** The value of a property or of a dotted path; null when unset. */
    public Object get(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        if (prop.indexOf('.') > 0) {
            List<Object> all = getAll(prop);
            return all.isEmpty() ? null : all.get(0);
        }
        return raw(prop);
    }

    public long getLong(String prop) {
        return toLong(get(prop));
    }

    public int getInt(String prop) {
        return (int) toLong(get(prop));
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getLong("id"));
        }
        return v == null ? null : String.valueOf(v);
    }

    public BigDecimal getBigDecimal(String prop) {
        return toBigDecimal(get(prop));
    }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    /** The referenced object; a held id is looked up in the store (null when absent). */
    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        long id = v instanceof Number || v instanceof String ? toLong(v) : 0L;
        return id == 0L ? null : MemoryStore.loadById(id);
    }

    /** The entry rows of a property, made empty on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = raw(prop);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(prop);
        values.put(prop, rows);
        return rows;
    }

    /**
     * Stand-in helper for the store: the values at a dotted path, one per entry row where the
     * path crosses an entry; references are followed (an id through the store).
     */
    public List<Object> getAll(String path) {
        List<Object> out = new ArrayList<>();
        collect(this, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(Object cur, String[] segs, int i, List<Object> out) {
        if (i == segs.length) {
            out.add(cur);
            return;
        }
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                collect(row, segs, i, out);
            }
            return;
        }
        if (cur instanceof Number) {
            if (i == segs.length - 1 && "id".equalsIgnoreCase(segs[i])) {
                out.add(cur);
                return;
            }
            cur = MemoryStore.findById(((Number) cur).longValue());
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        collect(((DynamicObject) cur).raw(segs[i]), segs, i + 1, out);
    }

    private Object raw(String prop) {
        if (values.containsKey(prop)) {
            return values.get(prop);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(prop)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Stand-in helper: a copy of this object and its entry rows (references are shared). */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getEntityName());
                src.forEach(r -> rows.add(r.copy()));
                v = rows;
            }
            c.values.put(k, v);
        });
        return c;
    }

    /** Stand-in helper for the store: the names of the properties that hold a value or an entry. */
    public List<String> getPropertyNames() {
        return new ArrayList<>(values.keySet());
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number || v instanceof DynamicObject) {
            return BigDecimal.valueOf(toLong(v));
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
