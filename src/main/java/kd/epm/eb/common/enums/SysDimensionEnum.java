package kd.epm.eb.common.enums;

/**
 * System dimensions: the dimension number and the entity that holds its member tree.
 */
public enum SysDimensionEnum {
    /**
     * Only these four have a member tree entity listed here, while BgDimensionServiceHelper counts
     * ten system dimensions.
     */
    Entity("Entity", "epm_entitymembertree"),
    Period("Period", "epm_periodmembertree"),
    BudgetPeriod("BudgetPeriod", "epm_budgetperiodmembertree"),
    ChangeType("ChangeType", "epm_changetypemembertree");

    private final String number;
    private final String memberTreemodel;

    SysDimensionEnum(String number, String memberTreemodel) {
        this.number = number;
        this.memberTreemodel = memberTreemodel;
    }

    public String getNumber() {
        return number;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /**
     * The system dimension with this number, or null.
     */
    public static SysDimensionEnum getEnumByNumber(String number) {
        for (SysDimensionEnum dimension : values()) {
            // The match is exact and case-sensitive, and a null number finds nothing.
            if (dimension.number.equals(number)) {
                return dimension;
            }
        }
        return null;
    }
}
