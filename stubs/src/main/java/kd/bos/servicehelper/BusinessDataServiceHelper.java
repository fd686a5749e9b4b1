// Stand-in for the host platform: makes and loads data objects from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * New objects and loads; a loaded object is a copy, so its changes reach the store only when it
 * is saved again.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** An empty object of the entity; any property may be set. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /** The first object matching the filters (all its fields), or null. */
    public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
        return MemoryStore.loadOne(entityName, filters);
    }

    /** The object with this id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.load(entityName, pk);
    }

    /** The object of this type with this id, or null. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return MemoryStore.load(type.getName(), pk);
    }

    /** As loadSingle, but served from the entity's load cache once found. */
    public static DynamicObject loadSingleFromCache(String entityName, String fields, QFilter[] filters) {
        return MemoryStore.loadFromCache(entityName, fields, filters);
    }
}
