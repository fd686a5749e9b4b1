/*
 * Tests ApproveBillAutoCreate.createApproveBillAuto against the in-memory store. Each submission
 * lists templates with their sub-task and task list. The job picks an approval type for each
 * template, then creates, modifies or refuses bills of the submitting org. Every test starts from
 * MemoryStore.reset() and a fresh ApproveBillData, so the signed-in user, the code rule and the
 * org tree exist before any approval type or bill is saved. Results are read back through
 * BusinessDataServiceHelper and billTemplates, and raw SQL seeds the task, report-process and
 * reject-opinion rows.
 */
package kd.epm.eb.business.approveBill;

import static kd.epm.eb.business.approveBill.ApproveBillData.approvalType;
import static kd.epm.eb.business.approveBill.ApproveBillData.billTemplates;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.RangeEnum;

class ApproveBillAutoCreateTest {
    /**
     * Template ids; T9 appears only in an approval type row and is never submitted, so it must not
     * show up in any bill.
     */
    private static final long T1 = 11L;
    private static final long T2 = 12L;
    private static final long T3 = 13L;
    private static final long T9 = 19L;
    /** Templates of sub-task 21 (task list 31) and of sub-task 22 (task list 32). */
    private static final long[] T1_S1 = {T1, 21L, 31L};
    private static final long[] T2_S1 = {T2, 21L, 31L};
    private static final long[] T3_S2 = {T3, 22L, 32L};

    /**
     * Rebuilt before each test, so ids such as data.org and data.user refer to the current store.
     */
    private ApproveBillData data;

    @BeforeEach
    void setUp() {
        // Clears the in-memory store so each test sees only what its own setup saves, including a
        // code rule counting from zero.
        MemoryStore.reset();
        data = new ApproveBillData();
    }

    @Test
    void createsOneBillPerApprovalType() {
        // Audit type "2" record at version 1: template T1 with the root member and its
        // descendants, which covers Sales as the root's child.
        long mix = approvalType("2", 1L, new long[]{T1, data.root, RangeEnum.DESCENDANTS_AND_SELF.getIndex()});
        // Audit type "0" record at version 2 with template-only rows (entity and range 0) for T2
        // and T9.
        long temps = approvalType("0", 2L, new long[]{T2, 0, 0}, new long[]{T9, 0, 0});
        // Sub-task 21 carries approval type 41; the expected summaries show 41 on the bills of T1
        // and T2, and 0 on the bill of T3, whose sub-task 22 has no task row.
        sql("insert into t_eb_task (fid, fapprovaltypeid) values (?, ?)", 21L, 41L);
        // A report process for the same model, period, data type, version and org on template T3,
        // whose reject opinion inserted next is marked current with '1'.
        sql("insert into t_eb_reportprocess (fid, fmodel, fperiod, fdatatype, fversion, fentity, ftemplate) values (?, ?, ?, ?, ?, ?, ?)",
                900L, ApproveBillData.MODEL, ApproveBillData.PERIOD, ApproveBillData.DATA_TYPE, ApproveBillData.VERSION, data.org, T3);
        sql("insert into t_eb_approverejectopinion (fid, fprocessid, fiscurinstance) values (?, ?, '1')", 901L, 900L);

        ApproveBillSubMitInfo info = data.submission(T1_S1, T2_S1, T3_S2);
        // Create org, department, position and bail orgs are optional inputs; the header check
        // below expects each copied onto the bill.
        info.setCreateOrgId(data.orgMaster);
        info.setDepartment(7L);
        info.setPosition(8L);
        info.setBailOrgIds(Set.of(data.root, data.org));
        // The returned bills are reloaded by id below so each is read as stored.
        Object[] saved = new ApproveBillAutoCreate().createApproveBillAuto(info);

        // T3 is in no approval type record, so its bill is expected under the default type.
        long preset = ApproveTypeUtils.getInstance().getDefaultApproveType();
        // Keyed by approval type; toMap throws on two bills of the same type, so this also checks
        // one bill per type.
        Map<Long, DynamicObject> byType = Arrays.stream(saved)
                .map(o -> BusinessDataServiceHelper.loadSingle(((DynamicObject) o).getLong("id"), "eb_approvebill"))
                .collect(Collectors.toMap(b -> b.getLong("approvetype"), b -> b));
        // version, templates, sub-task approval type (t_eb_task), source task list
        assertEquals("1 [11] 41 31", summary(byType.get(mix)));
        assertEquals("2 [12] 41 31", summary(byType.get(temps)));
        // Version 0, template T3, approval type 0 because sub-task 22 has no task row, and source
        // task list 32.
        assertEquals("0 [13] 0 32", summary(byType.get(preset)));
        // Numbers come from the code rule saved in setup, prefix SPD- counting up from lastnumber
        // 0; compared as a set, since which bill got which number is not fixed.
        assertEquals(Set.of("SPD-0001", "SPD-0002", "SPD-0003"),
                byType.values().stream().map(b -> b.getString("billno")).collect(Collectors.toSet()));

        DynamicObject bill = byType.get(preset);
        // Header fields read as strings: model 1, business model 2, the org and its bos_org owner,
        // the user as creator and handler, status A, then period 3, version 4 and data type 5 from
        // ApproveBillData's constants.
        String[] fields = {"modelid", "bizmodelid", "eborgid", "eborgmasterid", "createrid", "handler", "billstatus",
                "billtype", "rptProcessType", "dim_period", "dim_version", "dim_datatype", "approveinfo", "createorgid",
                "department", "position"};
        assertEquals(List.of("1", "2", "" + data.org, "" + data.orgMaster, "" + data.user, "" + data.user, "A",
                "2", "1", "3", "4", "5", "please approve", "" + data.orgMaster, "7", "8"),
                Arrays.stream(fields).map(bill::getString).collect(Collectors.toList()));
        // One bail-org entry row per id passed to setBailOrgIds.
        assertEquals(Set.of(data.root, data.org), bailOrgs(bill.getLong("id")));
        // the new bill's report process starts a new reject-opinion instance
        assertEquals("0", fiscurinstance(901L));

        // a re-submission with one bail org leaves one row
        info.setBailOrgIds(Set.of(data.org));
        // The same info again: all three bills already exist at their type and version, so they
        // are modified, and the bill count stays 3.
        new ApproveBillAutoCreate().createApproveBillAuto(info);
        assertEquals(Set.of(data.org), bailOrgs(bill.getLong("id")));
        assertEquals(3, billTemplates().size());
    }

    @Test
    void resubmissionModifiesTheBillOfTypeAndVersionAndDeletesDuplicates() {
        // One audit type "0" record at version 2 covering all three templates, so they all belong
        // to one bill.
        long type = approvalType("0", 2L, new long[]{T1, 0, 0}, new long[]{T2, 0, 0}, new long[]{T3, 0, 0});
        // Two open bills (status A, created by the signed-in user) of that type and version, both
        // holding T1.
        long b1 = data.bill("OLD-1", type, 2L, "A", data.user, T1);
        long b2 = data.bill("OLD-2", type, 2L, "A", data.user, T1);

        // both sub-tasks' reports go to the one bill of the type
        Object[] saved = new ApproveBillAutoCreate().createApproveBillAuto(data.submission(T1_S1, T2_S1, T3_S2));

        // Only one bill remains, so the duplicate was deleted; which of the two is kept is not
        // fixed.
        Map<Long, Set<Long>> bills = billTemplates();
        assertEquals(1, bills.size());
        long kept = bills.keySet().iterator().next();
        assertTrue(kept == b1 || kept == b2);
        assertEquals(Set.of(T1, T2, T3), bills.get(kept));
        // The kept bill keeps its own number instead of drawing a new one from the code rule.
        assertEquals(kept == b1 ? "OLD-1" : "OLD-2", BusinessDataServiceHelper.loadSingle(kept, "eb_approvebill").getString("billno"));
        assertEquals(1, saved.length);
        assertEquals(kept, ((DynamicObject) saved[0]).getLong("id"));
    }

    @Test
    void refusesSubmittedBillOtherCreatorAndMissingCodeRule() {
        long type = approvalType("0", 2L, new long[]{T1, 0, 0});
        // The test treats status B as submitted; listing the bill in setNeedReSubmitBills makes
        // the job refuse and name OLD-1.
        long bill = data.bill("OLD-1", type, 2L, "B", data.user, T1);
        ApproveBillSubMitInfo resubmit = data.submission(T1_S1);
        resubmit.setNeedReSubmitBills(new HashSet<>(Set.of(bill)));
        KDBizException submitted = assertThrows(KDBizException.class,
                () -> new ApproveBillAutoCreate().createApproveBillAuto(resubmit));
        assertTrue(submitted.getMessage().contains("OLD-1"));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill, "eb_approvebill");
        // Back to status A, so the next refusal comes from the creator check alone.
        stored.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        // Switches the current user to a new user Bob, who did not create OLD-1.
        RequestContext.get().setCurrUserId(ApproveBillData.save("bos_user", "name", "Bob"));
        KDBizException notCreator = assertThrows(KDBizException.class,
                () -> new ApproveBillAutoCreate().createApproveBillAuto(data.submission(T1_S1)));
        // The message must name the bill and carry the creator wording.
        assertTrue(notCreator.getMessage().contains("OLD-1") && notCreator.getMessage().contains("创建人"));

        // last, as nothing after it may need the rule: T3 is in no bill, so only the number is missing
        DeleteServiceHelper.delete("bos_coderule", null);
        // With every code rule deleted (null filter), the new bill for T3 cannot get a number and
        // the call fails.
        KDBizException noRule = assertThrows(KDBizException.class,
                () -> new ApproveBillAutoCreate().createApproveBillAuto(data.submission(T3_S2)));
        assertTrue(noRule.getMessage().contains("编码规则"));
        // None of the three refused calls wrote anything: the store still holds only OLD-1 with
        // T1.
        assertEquals(Map.of(bill, Set.of(T1)), billTemplates());
    }

    @Test
    void orgRecordListingTheOrgCoversEveryTemplateOfTheSubTask() {
        // Audit type "1" record with no template (0) and only the submitting org itself; it
        // applies to T1 and T2 alike, giving one bill.
        long org = approvalType("1", 3L, new long[]{0, data.org, RangeEnum.ONLY.getIndex()});

        Object[] saved = new ApproveBillAutoCreate().createApproveBillAuto(data.submission(T1_S1, T2_S1));

        assertEquals(1, saved.length);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(((DynamicObject) saved[0]).getLong("id"), "eb_approvebill");
        assertEquals(org, bill.getLong("approvetype"));
        // Version 3, both templates, approval type 0 because no task row is seeded here, source
        // task list 31.
        assertEquals("3 [11, 12] 0 31", summary(bill));
    }

    @Test
    void templateInBillOfOtherVersionGoesToResubmission() {
        long type = approvalType("0", 2L, new long[]{T1, 0, 0}, new long[]{T2, 0, 0});
        // An existing bill of the same type holds T1 but at version 1, while the type is at
        // version 2.
        long old = data.bill("OLD-1", type, 1L, "A", data.user, T1);

        Object[] saved = new ApproveBillAutoCreate().createApproveBillAuto(data.submission(T1_S1, T2_S1));

        Map<Long, Set<Long>> bills = billTemplates();
        // T1 stays in the old bill, and only T2 goes to a new bill at the type's version 2.
        assertEquals(Set.of(T1), bills.remove(old));
        long created = bills.keySet().iterator().next();
        assertEquals(Map.of(created, Set.of(T2)), bills);
        assertEquals(2L, BusinessDataServiceHelper.loadSingle(created, "eb_approvebill").getLong("approvetypeversion"));
        // The returned array lists the new bill first and the resubmitted old one after it.
        assertEquals(List.of(created, old), Arrays.stream(saved).map(o -> ((DynamicObject) o).getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void failingSaveRollsBack() {
        // The subclass hook writes a period that the step after the save cannot read as an id.
        ApproveBillAutoCreate job = new ApproveBillAutoCreate() {
            @Override
            protected void setHeasFieldsSpec(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
                // The base hook fills the header first; the override only replaces the period
                // afterwards.
                super.setHeasFieldsSpec(billData, rptInfo);
                billData.set("dim_period", "P1");
            }
        };

        assertThrows(RuntimeException.class, () -> job.createApproveBillAuto(data.submission(T3_S2)));
        // No bill stays in the store, so the save made before the failure was undone.
        assertTrue(billTemplates().isEmpty());
    }

    /**
     * Condenses a bill to "version [sorted template ids] approvaltype source"; sorting makes the
     * template list independent of entry order.
     */
    private static String summary(DynamicObject bill) {
        List<Long> temps = bill.getDynamicObjectCollection("entryentity").stream().map(e -> e.getLong("tempid")).sorted().collect(Collectors.toList());
        return bill.getLong("approvetypeversion") + " " + temps + " " + bill.getLong("approvaltype") + " " + bill.getLong("source");
    }

    private static Set<Long> bailOrgs(long bill) {
        return BusinessDataServiceHelper.loadSingle(bill, "eb_approvebill").getDynamicObjectCollection("entryentity_bailorg")
                .stream().map(e -> e.getLong("bail_org")).collect(Collectors.toSet());
    }

    /**
     * Runs raw SQL on the epm route; used to seed task, report-process and reject-opinion rows.
     */
    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("epm"), sql, params);
    }

    /**
     * Reads the flag of one reject-opinion row; ds.next() expects the row to exist, and
     * try-with-resources closes the DataSet.
     */
    private static String fiscurinstance(long id) {
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("epm"), "select fiscurinstance from t_eb_approverejectopinion where fid = ?", new Object[]{id})) {
            return ds.next().getString("fiscurinstance");
        }
    }
}
