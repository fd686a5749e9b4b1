// Stand-in for the host platform: the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Header values and entry rows of a form.
 */
public interface IDataModel {

    /**
     * Adds a row to the entry and returns its index.
     */
    int createNewEntryRow(String entryKey);

    /**
     * Sets a field of an entry row.
     */
    void setValue(String key, Object value, int row);

    /**
     * Sets a header value.
     */
    void setValue(String key, Object value);

    Object getValue(String key);

    void deleteEntryData(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);
}
