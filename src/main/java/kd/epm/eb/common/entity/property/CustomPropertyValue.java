package kd.epm.eb.common.entity.property;

/**
 * A value of a custom property.
 */
public class CustomPropertyValue {

    private final Long id;
    private final String number;
    private final String name;
    private final CustomProperty prop;

    public CustomPropertyValue(Long id, String number, String name, CustomProperty prop) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.prop = prop;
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

    public CustomProperty getProp() {
        return prop;
    }
}
