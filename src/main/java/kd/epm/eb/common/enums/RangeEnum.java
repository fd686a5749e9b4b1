package kd.epm.eb.common.enums;

/**
 * Range of members that an allocated member stands for: itself, its children or all its
 * descendants, each with or without itself.
 */
public enum RangeEnum {
    /**
     * Indexes are stored values that getRangeByIndex looks up, so they must stay unique.
     */
    ONLY(0),
    CHILDREN(1),
    CHILDREN_AND_SELF(2),
    DESCENDANTS(3),
    DESCENDANTS_AND_SELF(4);

    private final int index;

    RangeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The range with this index, or null for an unknown index.
     */
    public static RangeEnum getRangeByIndex(int index) {
        // An unknown index gives null, not an exception.
        for (RangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        return null;
    }
}
