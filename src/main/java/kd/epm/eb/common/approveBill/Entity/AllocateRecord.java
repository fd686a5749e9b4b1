/*
 * Collects approval-type allocations in three lists, one per audit type, which callers fill
 * through the add methods and read through the getters. Each getter hands out the live list, not a
 * copy, so anything added or removed through it changes this record.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Allocations of approval types, grouped by audit type.
 */
public class AllocateRecord {

    /**
     * The lists are final and created empty, so no getter ever returns null.
     */
    private final List<AllocateDetailRecord> templateRecords = new ArrayList<>(16);
    private final List<AllocateDetailRecord> entityRecords = new ArrayList<>(16);
    private final List<AllocateDetailRecord> mixRecords = new ArrayList<>(16);

    public List<AllocateDetailRecord> getTemplateRecords() {
        return templateRecords;
    }

    public List<AllocateDetailRecord> getEntityRecords() {
        return entityRecords;
    }

    public List<AllocateDetailRecord> getMixRecords() {
        return mixRecords;
    }

    public void addTemplateRecord(AllocateDetailRecord record) {
        templateRecords.add(record);
    }

    public void addEntityRecord(AllocateDetailRecord record) {
        entityRecords.add(record);
    }

    public void addMixRecord(AllocateDetailRecord record) {
        mixRecords.add(record);
    }
}
