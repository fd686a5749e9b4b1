// Stand-in for the host platform: deletes data objects from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Deletes the objects of an entity that match all filters.
 */
public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** @return how many objects were deleted */
    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.delete(entityName, filters);
    }
}
