package kd.epm.eb.common.model;

/**
 * A dimension of a business model. A user-defined dimension has a slot (1, 2, ...) among the
 * business model's user-defined dimensions, which picks its column in the control record table.
 */
public class Dimension {

    private final Long id;

    private final String number;

    private final String shortNumber;

    /**
     * This is 0 for system dimensions. User-defined ones count from 1 in the business model's
     * entry order, as set by BizModel.load.
     */
    private final int userDefinedIndex;

    public Dimension(Long id, String number, String shortNumber, int userDefinedIndex) {
        this.id = id;
        this.number = number;
        this.shortNumber = shortNumber;
        this.userDefinedIndex = userDefinedIndex;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    /** the slot among the business model's user-defined dimensions, 0 for a system dimension */
    public int getUserDefinedIndex() {
        return userDefinedIndex;
    }
}
