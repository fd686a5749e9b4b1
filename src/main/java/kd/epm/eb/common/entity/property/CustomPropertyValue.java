/*
 * One value of a custom property, linked to the property object itself rather than to its id.
 */
package kd.epm.eb.common.entity.property;

import kd.epm.eb.common.cache.impl.BaseCache;

/**
 * A value of a custom property.
 */
public class CustomPropertyValue extends BaseCache {

    /**
     * Lets a value reach its property's dimension id.
     */
    private final CustomProperty prop;

    public CustomPropertyValue(Long id, String number, String name, CustomProperty prop) {
        super(id, number, name);
        this.prop = prop;
    }

    public CustomProperty getProp() {
        return prop;
    }
}
