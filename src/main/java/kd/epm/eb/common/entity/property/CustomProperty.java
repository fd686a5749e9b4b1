package kd.epm.eb.common.entity.property;

/**
 * A custom property of a dimension's members.
 */
public class CustomProperty {

    private final Long id;
    private final String number;
    private final String name;
    private final Long dimensionId;

    public CustomProperty(Long id, String number, String name, Long dimensionId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dimensionId = dimensionId;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getDimensionId() {
        return dimensionId;
    }
}
