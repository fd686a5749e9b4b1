package kd.epm.eb.control.impl.model;

import java.util.Map;

/**
 * The write-off configuration of a bill entity: one entry per source bill that it writes off.
 * Each value holds, in this order: the source entity, the source id field, the source entry id
 * field, the write-off type ("occupationwriteoff" or an execute write-off), the write-off value
 * field (entry-qualified, "entry.field") and the source bill's entry that was applied.
 */
public class WriteOffInfo {

    private final Map<Long, String[]> bills;

    public WriteOffInfo(Map<Long, String[]> bills) {
        // Holds the given map itself, in the loader's order; changes to it show here.
        this.bills = bills;
    }

    /** the write-off entries by configuration row id */
    public Map<Long, String[]> getBills() {
        return bills;
    }
}
