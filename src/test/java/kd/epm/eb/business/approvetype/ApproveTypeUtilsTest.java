/*
 * Tests ApproveTypeUtils against an in-memory store that is reset before each test. The fixture
 * creates approval types from rows, `allocated()` reads them all back as one AllocateRecord, and
 * `conflicts()` checks a candidate allocation against that record. The tests expect audit types
 * "0", "1" and "2" to become template, entity and mix records, and rows of another version or
 * audit type to be dropped. They check which type names clash for template, org range, property
 * value and mix allocations, and that the default approval type is created only once.
 */
package kd.epm.eb.business.approvetype;

import static kd.epm.eb.business.approvetype.ApproveTypeFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveBaseType;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveEntityType;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveMixType;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveTempType;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;

class ApproveTypeUtilsTest {

    private final ApproveTypeUtils utils = ApproveTypeUtils.getInstance();
    /**
     * A new fixture is made for each test, after the store reset; its fields supply the template
     * and member ids that the rows refer to.
     */
    private ApproveTypeFixture f;

    @BeforeEach
    void setUp() {
        // Empties the in-memory store so each test sees only the types it creates itself.
        MemoryStore.reset();
        f = new ApproveTypeFixture();
    }

    private AllocateRecord allocated() {
        // This is read again on every call, so a type added partway through a test, such as "Org"
        // in templateOverlap, is part of the next check.
        return utils.buildAllocatedRecordFromDB(modelFilter());
    }

    /**
     * Builds a candidate holding one entity record that maps a member id to a range code; tests
     * use 0, 2 and 3.
     */
    private static AllocateRecord entityRecord(long id, int range) {
        AllocateDetailRecord detail = new AllocateDetailRecord();
        // The map is copied into a HashMap so the record holds a mutable map rather than the
        // immutable Map.of result.
        detail.setEntityRangeMap(new HashMap<>(Map.of(id, range)));
        AllocateRecord record = new AllocateRecord();
        record.addEntityRecord(detail);
        return record;
    }

    private static AllocateDetailRecord mix(long template, long entity, int range) {
        AllocateDetailRecord detail = new AllocateDetailRecord();
        detail.setTemplate(template);
        detail.setEntity(entity);
        detail.setRange(range);
        return detail;
    }

    /**
     * Checks against everything allocated for MODEL and gathers the names of clashing types; the
     * assertion ties the boolean result to a non-empty name set, so tests only need to compare
     * names.
     */
    private Set<String> conflicts(AllocateRecord toAllocate) {
        Set<String> names = new HashSet<>();
        boolean conflict = utils.checkRecordConflict(toAllocate, allocated(), names, MODEL, 0L);
        assertEquals(!names.isEmpty(), conflict);
        return names;
    }

    @Test
    void buildsAllocationsPerAuditType() {
        type("Tmp", "0", 1, row(f.t1, 0, "0", "0", 1), row(f.t2, 0, "0", "0", 1));
        // The third row argument is the range string, the fourth the row's audit type and the
        // fifth its version; here A gets range "4" and B gets "0".
        long org = type("Org", "1", 1, row(0, f.a, "4", "1", 1), row(0, f.b, "0", "1", 1));
        long mix = type("Mix", "2", 1, row(f.t1, f.a1, "1", "2", 1));
        AllocateRecord record = allocated();
        assertEquals(List.of(f.t1, f.t2), record.getTemplateRecords().get(0).getTemplates());
        // Range strings come back as ints, so "4" becomes 4 and "0" becomes 0, keyed by member id.
        assertEquals(Map.of(f.a, 4, f.b, 0), record.getEntityRecords().get(0).getEntityRangeMap());
        assertEquals(org, record.getEntityRecords().get(0).getRecordId());
        AllocateDetailRecord mixRecord = record.getMixRecords().get(0);
        assertEquals(List.of(mix, f.t1, f.a1, 1), List.of(mixRecord.getRecordId(), mixRecord.getTemplate(), mixRecord.getEntity(), mixRecord.getRange()));
        // Codes "0", "1" and "2" map to the template, entity and mix types; null falls back to the
        // base type.
        assertEquals(List.of(ApproveTempType.class, ApproveEntityType.class, ApproveMixType.class, ApproveBaseType.class),
                Arrays.asList("0", "1", "2", null).stream().map(e -> utils.getApproveType(e, null, null).getClass()).collect(Collectors.toList()));
    }

    @Test
    void leavesOutRowsOfOldVersionOrOtherAuditType() {
        // Version 2 type: T1 is kept; T2 is dropped as an old-version row and T3 as a row of audit
        // type "2".
        long id = type("Tmp", "0", 2, row(f.t1, 0, "0", "0", 2), row(f.t2, 0, "0", "0", 1), row(f.t3, 0, "0", "2", 2));
        assertEquals(List.of(f.t1), allocated().getTemplateRecords().get(0).getTemplates());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "eb_approvaltypeentity");
        // Filtering the saved rows directly, with version 2 and audit type "0", gives the same
        // single T1 row as the built record.
        List<DynamicObject> rows = utils.filterCurVersionData(saved.getDynamicObjectCollection("entryentity"), 2, "0");
        assertEquals(List.of(f.t1), rows.stream().map(e -> e.getLong("template")).collect(Collectors.toList()));
    }

    @Test
    void templateOverlap() {
        type("Tmp1", "0", 1, row(f.t1, 0, "0", "0", 1), row(f.t2, 0, "0", "0", 1));
        type("Tmp2", "0", 1, row(f.t3, 0, "0", "0", 1));
        type("Mix", "2", 1, row(f.t1, f.b, "0", "2", 1));
        AllocateDetailRecord templates = new AllocateDetailRecord();
        templates.setTemplates(new ArrayList<>(List.of(f.t1)));
        AllocateRecord toAllocate = new AllocateRecord();
        toAllocate.addTemplateRecord(templates);
        // T1 sits in Tmp1 and in the mix type, so both clash; Tmp2 holds only T3 and does not.
        assertEquals(Set.of("Tmp1", "Mix"), conflicts(toAllocate));
        // any org allocation refuses a template allocation outright
        type("Org", "1", 1, row(0, f.b, "0", "1", 1));
        // Tmp1 and Mix, which clashed a moment ago, are no longer reported once an org type
        // exists.
        assertEquals(Set.of("Org"), conflicts(toAllocate));
    }

    @Test
    void orgRangeOverlapsDescendantRange() {
        // Inside sits on A11, Self on A, LeafChildren on A2 with range "1", and the two mix types
        // on A1 and B; only the names in each assertion are expected to clash.
        type("Inside", "1", 1, row(0, f.a11, "0", "1", 1));
        type("Self", "1", 1, row(0, f.a, "0", "1", 1));
        type("LeafChildren", "1", 1, row(0, f.a2, "1", "1", 1));
        type("MixBelow", "2", 1, row(f.t1, f.a1, "2", "2", 1));
        type("MixBeside", "2", 1, row(f.t1, f.b, "4", "2", 1));
        // descendants of A, without A itself
        assertEquals(Set.of("Inside", "MixBelow"), conflicts(entityRecord(f.a, 3)));
        // A with its children: A11, a grandchild, is left out
        assertEquals(Set.of("Self", "MixBelow"), conflicts(entityRecord(f.a, 2)));
    }

    @Test
    void propertyValueOverlapsItsMembers() {
        type("OnB", "1", 1, row(0, f.b, "0", "1", 1));
        type("UnderA1", "1", 1, row(0, f.a1, "4", "1", 1));
        type("Value", "1", 1, row(0, f.v1, "0", "1", 1));
        // The expected names make B and V1 itself overlap the property value V1, while A1 with its
        // range 4 does not.
        assertEquals(Set.of("OnB", "Value"), conflicts(entityRecord(f.v1, 0)));
    }

    @Test
    void templateWithOrgAgainstOrgRecords() {
        // Org has two rows, B with range "0" and A1 with range "1"; both mix types cover A with
        // range "3" and differ only in template.
        long org = type("Org", "1", 1, row(0, f.b, "0", "1", 1), row(0, f.a1, "1", "1", 1));
        type("OrgElse", "1", 1, row(0, f.a2, "0", "1", 1));
        long mixSame = type("MixSame", "2", 1, row(f.t1, f.a, "3", "2", 1));
        type("MixOther", "2", 1, row(f.t2, f.a, "3", "2", 1));
        // the probe of a submission: one org, range ONLY, per template
        assertEquals(List.of(org, mixSame), ids(utils.matchingAllocateRecords(List.of(mix(f.t1, f.a11, 0)), allocated(), MODEL, 0L)));
        AllocateRecord toAllocate = new AllocateRecord();
        toAllocate.addMixRecord(mix(f.t2, f.a2, 0));
        // T2 on A2 clashes with OrgElse, which sits directly on A2, and with MixOther, which
        // covers A with T2.
        assertEquals(Set.of("OrgElse", "MixOther"), conflicts(toAllocate));
    }

    @Test
    void defaultApproveTypeIsPresetOnce() {
        Long id = utils.getDefaultApproveType();
        // A second call returns the same id.
        assertEquals(id, utils.getDefaultApproveType());
        QFilter qFilter = new QFilter("number", "=", "default");
        qFilter.and("status", "=", "1");
        // Exactly one active row numbered "default" is stored, so the second call did not add
        // another.
        assertEquals(1, QueryServiceHelper.query("eb_approvaltypeentity", "id", new QFilter[]{qFilter}).size());
    }
}
