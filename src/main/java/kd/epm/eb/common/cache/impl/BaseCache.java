package kd.epm.eb.common.cache.impl;

/**
 * Id, number and name shared by the cached objects of a model.
 */
public class BaseCache {

    private final Long id;
    private final String number;
    private final String name;

    /**
     * All three fields are fixed at construction, and subclasses add their own data on top of
     * them.
     */
    public BaseCache(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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
}
