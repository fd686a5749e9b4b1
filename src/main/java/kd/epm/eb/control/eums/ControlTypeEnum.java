package kd.epm.eb.control.eums;

/**
 * The kind of budget use that a control parameter books.
 */
public enum ControlTypeEnum {
    /** the budget is executed (actually spent) */
    EXECUTE,
    /** the budget is occupied (reserved) */
    OCCUPATION
}
