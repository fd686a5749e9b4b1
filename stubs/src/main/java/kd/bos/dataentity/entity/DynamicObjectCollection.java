// Stand-in for the host platform: the entry rows of a data object.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * A list of entry rows; {@link #addNew()} appends an empty row of the entry's type.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String entityName;

    /** @param entityName the entry name, used as the entity name of the rows made by addNew */
    public DynamicObjectCollection(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityName);
        add(row);
        return row;
    }
}
