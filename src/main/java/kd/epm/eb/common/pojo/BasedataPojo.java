package kd.epm.eb.common.pojo;

/**
 * Name and number of a base data object (the id is the caller's map key, not kept).
 */
public class BasedataPojo {

    private final String name;
    private final String number;

    /**
     * Note the parameter order: name comes before number here.
     */
    public BasedataPojo(Long id, String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
