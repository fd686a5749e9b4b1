// Stand-in for the host platform: the type of a data object, known only by its entity name.
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Entity type of a {@code DynamicObject}; the stand-in keeps no metadata, only the name.
 */
public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
