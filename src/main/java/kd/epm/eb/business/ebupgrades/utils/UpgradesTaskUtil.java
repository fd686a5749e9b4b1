package kd.epm.eb.business.ebupgrades.utils;

import kd.bos.orm.MemoryStore;

/**
 * Helpers for upgrade tasks.
 */
public class UpgradesTaskUtil {

    /**
     * Created eagerly. The class has no state, so one object serves every caller.
     */
    private static final UpgradesTaskUtil instance = new UpgradesTaskUtil();

    private UpgradesTaskUtil() {
    }

    public static UpgradesTaskUtil getInstance() {
        return instance;
    }

    /**
     * Drops the cached objects of the entity, so that the next load reads the store again.
     */
    public void clearDataEntityCache(String entityName) {
        // Takes effect for every user of that entity's cache, not only the current task.
        MemoryStore.clearCache(entityName);
    }
}
