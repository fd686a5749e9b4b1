/*
 * Tests how ApproveUtils fills the display fields of process rows, what it shows of local approval
 * opinions, how read records are stored and removed, and how withdrawing a submission resets
 * processes. Rows for the display checks are built in memory by `processRow` and handed to
 * `updateProcessDynamics`, which writes the fields tested afterwards. Each test starts from an
 * empty store with USER signed in.
 */
package kd.epm.eb.business.approvetype;

import static kd.epm.eb.business.approvetype.ApproveUtilsData.AU;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.USER;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.billWithProcesses;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.column;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.opinion;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.record;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.rejectStatus;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.save;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.sql;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.time;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.LocalApproveRecord;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Process list display fields, local opinions, read records and withdrawing a submission. */
class ApproveUtilsRecordTest {

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        ApproveUtilsData.signIn(USER);
    }

    /**
     * Builds an unsaved process object with just id, bill and status, ready for the fields the
     * display code fills in.
     */
    private static DynamicObject processRow(long id, long bill, String status) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_reportprocess");
        row.set("id", id);
        row.set("approvebill", bill);
        row.set("status", status);
        return row;
    }

    @Test
    void processDisplayFields() {
        billWithProcesses();
        sql("insert into t_eb_approvedesc(fid, fprocessid, fdesc) values (?, ?, ?)", 1L, 201L, "d1");
        save("wf_processinstance", "businesskey", "101");
        save("wf_processstatus", "businesskey", "101", "processstatus", "1", "currentnodename", "Audit",
                "participantname", "Ann");
        record("audit", "N2");
        rejectStatus(2L, 101L, "1", 0L, time(1));
        opinion(3L, 201L, "1", "a", "N2", "", "1", time(1));
        DynamicObject linked = processRow(201L, 101L, "1");
        DynamicObject unlinked = processRow(203L, 0L, "1");
        // Process 201 is linked to bill 101 and 203 is not; both ids go in the first set and the
        // second set is empty.
        AU.updateProcessDynamics(List.of(linked, unlinked), new HashSet<>(Set.of(201L, 203L)), new HashSet<>());

        assertEquals("d1", linked.getString("approvedesc"));
        // The audit type text names the linked bill's number, AB-1.
        assertEquals("工作流审核-审核单据：AB-1", linked.getString("audittype"));
        assertEquals("Audit / Ann", linked.getString("auditor"));
        // The check mark appears with the bill-level reject status row and the open opinion on 201
        // in place.
        assertEquals("✔", linked.getString("rejecthasmodify"));
        assertEquals("a", linked.getString("rejectopinion"));
        assertEquals("2024-01-01 10:00", linked.getString("preaudittime"));
        // The unlinked process gets no audit type but is still expected to show the approval
        // record's time.
        assertNull(unlinked.getString("audittype"));
        assertEquals("2024-01-01 10:00", unlinked.getString("preaudittime"));
    }

    @Test
    void latestRejectOpinionWins() {
        billWithProcesses();
        opinion(1L, 201L, "1", "new", "N2", "", "1", time(2));
        opinion(2L, 201L, "1", "old", "N2", "", "0", time(1));
        DynamicObject process = processRow(201L, 101L, "0");
        AU.updateProcessDynamics(List.of(process), new HashSet<>(), new HashSet<>());
        // The opinion saved at minute 2 wins over the one saved at minute 1.
        assertEquals("new", process.getString("rejectopinion"));
        assertEquals("✔", process.getString("rejecthasmodify"));

        // A newer opinion, at minute 3, whose tenth element is "1" instead of "0".
        AU.saveRejectOpinion(List.<Object[]>of(new Object[]{3L, 201L, "1", "gone", "N2", "", "0", USER, time(3), "1", "1"}));
        process = processRow(201L, 101L, "0");
        AU.updateProcessDynamics(List.of(process), new HashSet<>(), new HashSet<>());
        assertEquals("new", process.getString("rejectopinion"));
        // That row does not replace the shown opinion "new", but it clears the modify mark.
        assertEquals("", process.getString("rejecthasmodify"));
    }

    @Test
    void localApproveOpinions() {
        save("bos_user", "id", USER, "name", "Ann", "mainjob", "Clerk");
        AU.saveLocalApproveOpinion(List.of(
                new Object[]{1L, 201L, "1", "ok", time(1), USER, ""},
                new Object[]{2L, 201L, "0", "no", time(2), USER, "Lead"}));
        Map<String, String> users = AU.getLocalApproveRecords(Set.of(201L)).stream().collect(Collectors.toMap(
                LocalApproveRecord::getOpinion, e -> e.getUserName() + "/" + e.getMainJob()));
        // An empty job falls back to the user's main job, Clerk; a given job is shown as it is.
        assertEquals(Map.of("ok", "Ann/Clerk", "no", "Ann/Lead"), users);
    }

    @Test
    void readRecords() {
        AU.saveCurApproveBillReadRecord(101L, 201L);
        AU.saveCurApproveBillReadRecord(101L, 201L);
        AU.saveCurApproveBillReadRecord(101L, 203L);
        AU.saveCurApproveBillReadRecord(101L, 0L);
        // The duplicate save adds no row and process 0 adds none, so two rows remain for the bill.
        assertEquals(2, QueryServiceHelper.query("eb_approve_readrecord", "id",
                new QFilter[]{new QFilter("approvebill", "=", 101L)}).size());
        assertEquals(Set.of(201L, 203L), AU.queryUserApproveBillReadRecord(101L, USER));
        AU.deleteApproveBillReadRecordByProcess(List.of(201L));
        // Deleting by process removes only 201's record; deleting by bill then removes the rest.
        assertEquals(Set.of(203L), AU.queryUserApproveBillReadRecord(101L, USER));
        AU.deleteApproveBillReadRecord(List.of(101L));
        assertEquals(Set.of(), AU.queryUserApproveBillReadRecord(101L, USER));
    }

    @Test
    void withdrawSubmission() {
        billWithProcesses();
        // 202 is given modifier 9, while the other processes keep 0.
        sql("update t_eb_reportprocess set fmodifier = ? where fid = ?", 9L, 202L);
        sql("insert into t_eb_approvebailorg(fid) values (?)", 101L);
        AU.clearProcessSubmitInfo(Set.of(201L, 202L));
        // Ordered by fid, 201 goes back to "0", 202 becomes "7" and 203, which was not withdrawn,
        // keeps "1".
        assertEquals(List.of("0", "7", "1"), column("fstatus", "select fstatus from t_eb_reportprocess order by fid"));
        // Every process ends up with bill 0; 203 had 0 already.
        assertEquals(List.of("0", "0", "0"), column("fapprovebill", "select fapprovebill from t_eb_reportprocess"));
        AU.deleteRelBailOrg(Set.of(101L));
        assertEquals(List.of(), column("fid", "select fid from t_eb_approvebailorg"));
        // The ids of the given rows are collected, whatever their bill or status.
        assertEquals(Set.of(101L, 102L), AU.getSelectApproveIds(
                new DynamicObject[]{processRow(101L, 0L, ""), processRow(102L, 0L, "")}));
    }
}
