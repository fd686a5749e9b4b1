package kd.epm.eb.common.model;

/**
 * A dimension member as a control booking holds it.
 */
public class Member {

    /**
     * Only the number is kept, with no id or dimension.
     */
    private final String number;

    public Member(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
