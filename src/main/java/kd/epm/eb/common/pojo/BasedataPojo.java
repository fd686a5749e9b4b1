package kd.epm.eb.common.pojo;

/**
 * Id, name and number of a base data object.
 */
public class BasedataPojo {

    private final Long id;
    private final String name;
    private final String number;

    public BasedataPojo(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
