/*
 * Drives the approval type page logic of ApproveEntityType and ApproveMixType against a FormView
 * from ApproveTypeFixture.page, over the fixture's org tree, property values and templates. Tests
 * tick tree nodes and let a page class build an AllocateRecord from the ticks or from the grid
 * entryentity_allocate. They compare it with what ApproveTypeUtils reads back from saved approval
 * types. Both page objects share one view and data model, so a step of one changes what the other
 * sees. Each test starts from a reset store, a fresh fixture and a fresh page.
 */
package kd.epm.eb.business.approvetype;

import static kd.epm.eb.business.approvetype.ApproveTypeFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveEntityType;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveMixType;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.pojo.BasedataPojo;

class ApproveTypePageTest {

    private final ApproveTypeUtils utils = ApproveTypeUtils.getInstance();
    private ApproveTypeFixture f;
    private FormView view;
    /**
     * Both are built on the same view and model in setUp.
     */
    private ApproveEntityType entityType;
    private ApproveMixType mixType;

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        f = new ApproveTypeFixture();
        view = ApproveTypeFixture.page();
        entityType = new ApproveEntityType(view, view.getModel());
        mixType = new ApproveMixType(view, view.getModel());
    }

    /**
     * Walks from the first root node down by child index and lists that node's children as
     * "id:text"; an empty path lists the root's children.
     */
    private List<String> children(String treeKey, int... path) {
        TreeNode node = ((TreeView) view.getControl(treeKey)).getNodes().get(0);
        for (int i : path) {
            node = node.getChildren().get(i);
        }
        return node.getChildren().stream().map(e -> e.getId() + ":" + e.getText()).collect(Collectors.toList());
    }

    private String text(String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /**
     * One value per grid row, in row order.
     */
    private List<Object> column(String key) {
        return view.getModel().getEntryEntity("entryentity_allocate").stream().map(e -> e.get(key)).collect(Collectors.toList());
    }

    private static DynamicObjectCollection savedRows(long typeId) {
        return BusinessDataServiceHelper.loadSingle(typeId, "eb_approvaltypeentity").getDynamicObjectCollection("entryentity");
    }

    private DynamicObjectCollection grid() {
        return view.getModel().getEntryEntity("entryentity_allocate");
    }

    /**
     * Identifies a record by template, entity and range, ignoring ids, so records built from
     * ticks, grid and store compare as sets.
     */
    private static Set<String> signs(List<AllocateDetailRecord> records) {
        return records.stream().map(e -> e.getTemplate() + "!" + e.getEntity() + "!" + e.getRange()).collect(Collectors.toSet());
    }

    /** Finds the grid's record changed against the saved version 1, writes it as version 2 and reads the type back. */
    private AllocateRecord saveAsNextVersion(ApproveMixType page, long typeId, String auditType, AllocateRecord record) {
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(typeId, "eb_approvaltypeentity");
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("entryentity");
        assertTrue(page.checkDetailDataChanged(utils.filterCurVersionData(rows, 1, auditType), record));
        // fillAllocateEntry writes version-2 rows into the same collection, and curdataversion is
        // raised to 2 so the read-back returns those rows.
        page.fillAllocateEntry(record, rows, 2, auditType);
        saved.set("curdataversion", 2L);
        SaveServiceHelper.save(new DynamicObject[]{saved});
        QFilter qFilter = modelFilter();
        // modelFilter plus the id, so only this type is rebuilt.
        qFilter.and("id", "=", typeId);
        return utils.buildAllocatedRecordFromDB(qFilter);
    }

    @Test
    void loadsTemplateOrgAndPropertyTrees() {
        // the business model shows the org dimension through a view: Entity > A
        ApproveTypeFixture.save("eb_bizmodeldimview", "model", MODEL, "bizmodel", BIZMODEL, "dimnumber", "Entity", "view", 900L);
        // A second Entity > A tree in view 900; the member tree then shows only this one.
        long viewA = f.member("A", f.member("Entity", 0, 900L), 900L);
        mixType.loadTree(BIZMODEL);
        // catalogs by sequence; T3 is not published
        assertEquals(List.of(f.c2 + ":C2 nC2", f.c1 + ":C1 nC1"), children("temp_tree"));
        assertEquals(List.of(f.t1 + ":T1 nT1"), children("temp_tree", 1));
        // Two templates counted, T3 left out.
        assertEquals("2", text("label_temp_all"));
        // The view comes from the eb_bizmodeldimview row.
        assertEquals(900L, view.getModel().getValue("view"));
        assertEquals(List.of(viewA + ":nA"), children("member_tree"));
        assertEquals(List.of(f.v1 + ":nV1", f.v2 + ":nV2"), children("custom_tree", 0));
        // Property P's root node lists its two values but cannot be ticked itself.
        assertFalse(((TreeView) view.getControl("custom_tree")).getNodes().get(0).isCheckable());
        // The total 3 is the member count 1 plus the property value count 2, also kept apart in
        // the page cache.
        assertEquals("3", text("label_entity_all"));
        assertEquals("1", view.getPageCache().get("label_entity_all_member"));
        assertEquals("2", view.getPageCache().get("label_entity_all_custom"));
    }

    @Test
    void buildsOrgAllocationFromTicksAndRefusesOverlapInside() {
        // showscope "4" becomes the range of each ticked member, as the expected map shows.
        view.getModel().setValue("showscope", "4");
        tick(view, "member_tree", f.a1, f.a2);
        // Org shares A1 with the ticks and should be found; Else holds only B and should not.
        long org = type("Org", "1", 1, row(0, f.a1, "0", "1", 1));
        type("Else", "1", 1, row(0, f.b, "0", "1", 1));
        QFilter qFilter = modelFilter();
        AllocateRecord record = entityType.buildToAllocateRecordAndFilter(qFilter, null);
        assertEquals(Map.of(f.a1, 4, f.a2, 4), record.getEntityRecords().get(0).getEntityRangeMap());
        assertEquals(List.of(org), ids(utils.buildAllocatedRecordFromDB(qFilter).getEntityRecords()));
        // A1 and A2 are siblings, so these ticks do not overlap each other.
        assertFalse(entityType.checkSelfRecordConflict(record, 0L));
        // V1 is carried by A2
        tick(view, "custom_tree", f.v1);
        // With V1 ticked, A2 is reached both directly and through V1, which
        // checkSelfRecordConflict reports.
        assertTrue(entityType.checkSelfRecordConflict(entityType.buildToAllocateRecordAndFilter(modelFilter(), null), 0L));
    }

    @Test
    void buildsTemplateWithOrgAllocationFromTicksAndOrgRowsThroughTheGrid() {
        // Mix overlaps the later ticks on T1 and A1; Other uses A2, which is not among the grid's
        // orgs; Org has another audit type.
        long mix = type("Mix", "2", 1, row(f.t1, f.a1, "1", "2", 1));
        type("Other", "2", 1, row(f.t1, f.a2, "0", "2", 1));
        type("Org", "1", 1, row(0, f.a1, "4", "1", 1));
        mixType.loadTree(BIZMODEL);
        tick(view, "temp_tree", f.c2, f.t1, f.t2);
        // Org rows of the mix type come from the entryentity grid, not the member tree: A1 with
        // range "1", B with "0".
        for (Object[] org : new Object[][]{{f.a1, "1"}, {f.b, "0"}}) {
            DynamicObject orgRow = view.getModel().getEntryEntity("entryentity").addNew();
            orgRow.set("entity", org[0]);
            orgRow.set("entity_range", org[1]);
        }
        // Filled by the build with name data of each ticked template.
        Map<Long, BasedataPojo> templateInfo = new HashMap<>();
        AllocateRecord ticked = mixType.buildToAllocateRecordAndFilter(modelFilter(), templateInfo);
        // templates in tree order (C2 first)
        assertEquals(List.of(f.t2, f.t2, f.t1, f.t1), ticked.getMixRecords().stream().map(AllocateDetailRecord::getTemplate).collect(Collectors.toList()));
        assertEquals("nT2", templateInfo.get(f.t2).getName());
        assertEquals(2, templateInfo.size());
        // added to the grid and read back from it
        mixType.addToHasAllocateRecordEntry(ticked, templateInfo, 0L);
        QFilter qFilter = modelFilter();
        AllocateRecord record = mixType.buildRecordFromEntry(grid(), qFilter);
        // Each ticked template paired with each org row, keeping the row's range.
        Set<String> expected = Set.of(f.t1 + "!" + f.a1 + "!1", f.t1 + "!" + f.b + "!0", f.t2 + "!" + f.a1 + "!1", f.t2 + "!" + f.b + "!0");
        assertEquals(expected, signs(record.getMixRecords()));
        // the filter keeps the allocations sharing the templates and members
        assertEquals(List.of(mix), ids(utils.buildAllocatedRecordFromDB(qFilter).getMixRecords()));
        // Saving the grid record as version 2 and reading it back yields the same four pairs.
        assertEquals(expected, signs(saveAsNextVersion(mixType, mix, "2", record).getMixRecords()));
    }

    @Test
    void showsAllocationsInGrid() {
        // The LinkedHashMap keeps A1 before V1, which fixes the grid row order checked below.
        Map<Long, Integer> ranges = new LinkedHashMap<>(Map.of(f.a1, 2));
        ranges.put(f.v1, 0);
        AllocateRecord record = new AllocateRecord();
        record.addEntityRecord(new AllocateDetailRecord());
        record.getEntityRecords().get(0).setEntityRangeMap(ranges);
        entityType.addToHasAllocateRecordEntry(record, null, 0L);
        assertEquals(List.of("A1", "V1"), column("entity_number"));
        // A member row gets type "0" and an editable range; a property value row gets "1" and a
        // locked range.
        assertEquals(List.of("0", "1"), column("type"));
        assertTrue(view.isEnable("entityrange", 0) && !view.isEnable("entityrange", 1));
        ranges.put(f.t1, 0);
        // With T1's id added as an org entry, the add is refused.
        assertThrows(KDBizException.class, () -> entityType.addToHasAllocateRecordEntry(record, null, 0L));
        // saved template-with-org rows replace the grid
        long mix = type("Mix", "2", 1, row(f.t1, f.a1, "1", "2", 1), row(f.t2, f.v1, "0", "2", 1));
        mixType.bindAllocateRecord(savedRows(mix), MODEL);
        assertEquals(List.of("T1", "T2"), column("tempnumber"));
        assertEquals(List.of("A1", "V1"), column("entity_number"));
        // allocatesign joins template and entity ids with "!".
        assertEquals(List.of(f.t1 + "!" + f.a1, f.t2 + "!" + f.v1), column("allocatesign"));
        // new template-with-org rows are added below them: a member of the view, a property value
        AllocateRecord mixRecord = new AllocateRecord();
        for (long entity : new long[]{f.a2, f.v2}) {
            AllocateDetailRecord detail = new AllocateDetailRecord();
            detail.setTemplate(f.t3);
            detail.setEntity(entity);
            detail.setRange(4);
            mixRecord.addMixRecord(detail);
        }
        // The map supplies the number and name shown for T3.
        mixType.addToHasAllocateRecordEntry(mixRecord, Map.of(f.t3, new BasedataPojo(f.t3, "nT3", "T3")), 0L);
        // skip(2) passes over the two bound rows; range 4 shows as given, and the org names come
        // from the member and the property value.
        assertEquals(List.of("T3 nT3 nA2 4 " + f.t3 + "!" + f.a2, "T3 nT3 nV2 4 " + f.t3 + "!" + f.v2),
                view.getModel().getEntryEntity("entryentity_allocate").stream().skip(2).map(e -> e.get("tempnumber") + " "
                        + e.get("tempname") + " " + e.get("entity_name") + " " + e.get("entityrange") + " " + e.get("allocatesign"))
                        .collect(Collectors.toList()));
    }

    @Test
    void writesRowsOfNewDataVersion() {
        // rows is the loaded collection of a type with one version-1 row; later versions are
        // written into it without saving.
        DynamicObjectCollection rows = savedRows(type("Org", "1", 1, row(0, f.b, "0", "1", 1)));
        view.getModel().setValue("showscope", "2");
        tick(view, "member_tree", f.a1);
        AllocateRecord record = entityType.buildToAllocateRecordAndFilter(modelFilter(), null);
        entityType.fillAllocateEntry(record, rows, 2, "1");
        List<DynamicObject> current = utils.filterCurVersionData(rows, 2, "1");
        // Rows just written at version 2 match the record they came from.
        assertFalse(entityType.checkDetailDataChanged(current, record));
        // Changing A1's range makes the comparison report a change.
        record.getEntityRecords().get(0).getEntityRangeMap().put(f.a1, 0);
        assertTrue(entityType.checkDetailDataChanged(current, record));
        assertFalse(entityType.isRecordEmpty(record));
        // The mix page looks only at mix records, which this org record lacks.
        assertTrue(mixType.isRecordEmpty(record));
        mixType.bindAllocateRecord(savedRows(type("Mix", "2", 1, row(f.t1, f.a1, "1", "2", 1))), MODEL);
        AllocateRecord mixRecord = mixType.buildRecordFromEntry(grid(), null);
        // Version 3 under audit type "2" in the same collection; filtering by version and audit
        // type keeps each set apart.
        mixType.fillAllocateEntry(mixRecord, rows, 3, "2");
        List<DynamicObject> mixRows = utils.filterCurVersionData(rows, 3, "2");
        assertFalse(mixType.checkDetailDataChanged(mixRows, mixRecord));
        mixRows.get(0).set("entity_range", "0");
        assertTrue(mixType.checkDetailDataChanged(mixRows, mixRecord));
    }

    @Test
    void rebuildsOrgAllocationFromGrid() {
        long org = type("Org", "1", 1, row(0, f.a1, "4", "1", 1));
        type("Else", "1", 1, row(0, f.b, "0", "1", 1));
        // showscope "2" becomes the range of every ticked org and value.
        view.getModel().setValue("showscope", "2");
        tick(view, "member_tree", f.a1, f.a2);
        tick(view, "custom_tree", f.v2);
        // Fills the grid from the ticks, then rebuilds the record from that grid.
        entityType.addToHasAllocateRecordEntry(entityType.buildToAllocateRecordAndFilter(modelFilter(), null), null, 0L);
        QFilter qFilter = modelFilter();
        AllocateRecord record = entityType.buildRecordFromEntry(grid(), qFilter);
        Map<Long, Integer> expected = Map.of(f.a1, 2, f.a2, 2, f.v2, 2);
        assertEquals(expected, record.getEntityRecords().get(0).getEntityRangeMap());
        // The filter finds Org, which shares A1, and not Else.
        assertEquals(List.of(org), ids(utils.buildAllocatedRecordFromDB(qFilter).getEntityRecords()));
        assertEquals(expected, saveAsNextVersion(entityType, org, "1", record).getEntityRecords().get(0).getEntityRangeMap());
    }

    @Test
    void showsPanelsOfEachType() {
        entityType.showPanels();
        // Each type shows its own panels; the entity_number column belongs to the entity type
        // only.
        assertTrue(view.isVisible("entity_panel1") && view.isVisible("entity_number") && !view.isVisible("temp_panel"));
        mixType.showPanels();
        assertTrue(view.isVisible("temp_panel") && view.isVisible("entity_panel2") && !view.isVisible("entity_number"));
    }

    @Test
    void switchesShowTypeKeepingTopmostTicks() {
        List<String> reticked = new ArrayList<>();
        // Replaces member_tree with a subclass that records every id passed to checkNodes, to see
        // which ticks survive a redraw.
        view.addControl(new TreeView("member_tree") {
            @Override
            public void checkNodes(List<TreeNode> checkNodes) {
                checkNodes.forEach(e -> reticked.add(e.getId()));
                super.checkNodes(checkNodes);
            }
        });
        entityType.loadTree(BIZMODEL);
        // A11 lies inside the ticked branch A
        tick(view, "member_tree", f.a, f.a11, f.b);
        // Drops the ids from the test's own ticking, so only the re-ticks remain.
        reticked.clear();
        entityType.updateTreeShowType("1");
        // A11 lies under A, so only the topmost A and B are ticked again.
        assertEquals(List.of(String.valueOf(f.a), String.valueOf(f.b)), reticked);
        // Show type "1" labels nodes by number, while "3" labels them by number and name.
        assertEquals(List.of(f.a + ":A", f.b + ":B"), children("member_tree"));
        entityType.updateTreeShowType("3");
        assertEquals(List.of(f.a11 + ":A11 nA11"), children("member_tree", 0, 0));
        assertEquals(List.of(f.v1 + ":V1 nV1", f.v2 + ":V2 nV2"), children("custom_tree", 0));
    }
}
