package kd.epm.eb.common.enums;

/**
 * States of a report process (budget task) as its status field holds them.
 */
public enum BgTaskStateEnum {

    /** Not yet done: never submitted, or sent back. */
    INCOMPLETE("0", "Incomplete"),

    /** Approved to the end. */
    COMPLETED("6", "Completed");

    /**
     * This is the text the status field stores, so COMPLETED is stored as "6" although its ordinal
     * is 1.
     */
    private final String number;

    private final String name;

    BgTaskStateEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    /**
     * @return the status value that is stored
     */
    public String getNumber() {
        return number;
    }

    /**
     * @return the display name of the state
     */
    public String getName() {
        return name;
    }
}
