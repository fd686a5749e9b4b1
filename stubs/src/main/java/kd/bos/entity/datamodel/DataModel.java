// Stand-in for the host platform: a plain data model held in memory.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Header values in a map; entry rows per entry key as a collection of objects. A row field belongs
 * to the entry it was first set on; a field not set before goes to the entry last used by
 * createNewEntryRow or getEntryEntity.
 */
public class DataModel implements IDataModel {

    private final Map<String, Object> values = new HashMap<>(16);
    private final DynamicObject entries = new DynamicObject("datamodel");
    private final Map<String, String> fieldEntries = new HashMap<>(16);
    private String lastEntryKey;

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entryKey = fieldEntries.computeIfAbsent(key, k -> lastEntryKey);
        if (entryKey == null) {
            throw new IllegalStateException("no entry holds field " + key);
        }
        entries.getDynamicObjectCollection(entryKey).get(row).set(key, value);
    }

    @Override
    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        lastEntryKey = entryKey;
        return entries.getDynamicObjectCollection(entryKey);
    }
}
