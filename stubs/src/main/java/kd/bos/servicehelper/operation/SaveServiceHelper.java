// Stand-in for the host platform: saves data objects into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

/**
 * Saves objects with their entry rows; where an id is 0 or unset it gets a new one.
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves each object under its own entity name; returns the same objects, ids set. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            MemoryStore.save(o.getDataEntityType().getName(), o);
        }
        return objs;
    }

    /** Saves the objects as the given type; returns them, ids set. */
    public static Object[] save(DynamicObjectType type, Object[] objs) {
        for (Object o : objs) {
            MemoryStore.save(type.getName(), (DynamicObject) o);
        }
        return objs;
    }
}
