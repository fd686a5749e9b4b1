/*
 * Custom property record with the base id, number and name, plus the id of the dimension whose
 * members it describes.
 */
package kd.epm.eb.common.entity.property;

import kd.epm.eb.common.cache.impl.BaseCache;

/**
 * A custom property of a dimension's members.
 */
public class CustomProperty extends BaseCache {

    /**
     * MemberPropCache compares this with a Dimension's id to list that dimension's properties.
     */
    private final Long dimensionId;

    public CustomProperty(Long id, String number, String name, Long dimensionId) {
        super(id, number, name);
        this.dimensionId = dimensionId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }
}
