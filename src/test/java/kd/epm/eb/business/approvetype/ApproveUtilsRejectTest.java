/*
 * Tests the reject side of ApproveUtils: temporary opinions merged into stored ones, reject status
 * rows at bill and process level, which processes still need attention, and how reject status
 * depends on the submit node. Every test starts from an empty store with USER signed in and bill
 * 101 with its three processes. Stored opinion rows are checked through the `OPINIONS` query, and
 * status rows by reading the flag column straight from the table.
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
import static kd.epm.eb.business.approvetype.ApproveUtilsData.time;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.MemoryStore;
import kd.epm.eb.common.approveBill.Entity.RejectOpinionRecord;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reject opinions, reject status and what is still to be dealt with. */
class ApproveUtilsRejectTest {

    /**
     * Columns checked after merges and status updates, all read back as strings.
     */
    private static final String OPINIONS = "select fmustreject, fopinion, fauditnode, frejectuser, frejectstatus, "
            + "fdiscard from t_eb_approverejectopinion";

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        ApproveUtilsData.signIn(USER);
        billWithProcesses();
    }

    @Test
    void rejectOpinions() {
        save("wf_approver", "businesskey", "101", "userid", USER);
        // Temporary opinion fields in order: id, process, must-reject flag, opinion, audit node,
        // reject node, user, time.
        AU.saveTmpRejectOpinion(List.<Object[]>of(new Object[]{1L, 201L, "1", "fix it", "N2", "N1#7", USER, time(1)}));
        AU.saveTmpData(List.of(201L));
        rejectStatus(2L, 101L, "1", 201L, time(1));
        // With true only opinions of the current instance are returned; the process-level status
        // row makes this a reject on the report.
        List<RejectOpinionRecord> records = AU.getApproveRejectOpinions(Set.of(201L), true).get(201L);
        assertEquals(1, records.size());
        assertEquals("fix it", records.get(0).getOpinion());
        assertTrue(records.get(0).isRejectOnReport());

        // The process id is passed as a string; afterwards the opinion's reject status reads "1".
        AU.updateRejectOpinionStatus("201");
        assertEquals(List.of("1"), column("frejectstatus", OPINIONS));
        AU.updateRejectStatusByProcessId(201L);
        assertEquals(List.of("0"), column("fisreject", "select fisreject from t_eb_approverejectstatus"));
        rejectStatus(3L, 101L, "1", 0L, time(2));
        // A bill-level row is added first, and the call clears it together with the process row
        // and marks the opinion discarded.
        AU.updateRejectBillStatus(List.of(101L), List.of(201L));
        assertEquals(List.of("0", "0"), column("fisreject", "select fisreject from t_eb_approverejectstatus"));
        assertEquals(List.of("1"), column("fdiscard", OPINIONS));

        AU.updateRejectOpinionInstance(List.of(201L));
        assertTrue(AU.getApproveRejectOpinions(Set.of(201L), true).isEmpty());
        // After the instance update the current-instance query is empty, while the query over all
        // instances still returns the opinion.
        assertEquals(1, AU.getApproveRejectOpinions(Set.of(201L), false).get(201L).size());
    }

    @Test
    void tmpDataMergeKeepsLaterOpinionAndMustReject() {
        AU.saveTmpRejectOpinion(List.of(
                new Object[]{1L, 201L, "1", "first", "N2", "N1#7", 7L, time(1)},
                new Object[]{2L, 201L, "0", "second", "N3", "N1#7", 8L, time(2)},
                new Object[]{3L, 201L, "0", "", "N3", "N1#7", 9L, null}));
        AU.saveTmpData(List.of(201L));
        // The second merge adds no row: one stored row remains.
        AU.saveTmpData(List.of(201L));
        assertEquals(List.of("1"), column("fmustreject", OPINIONS));
        assertEquals(List.of("second"), column("fopinion", OPINIONS));
        assertEquals(List.of("N2"), column("fauditnode", OPINIONS));
        // The must-reject flag "1" and audit node N2 stay from the first row, while opinion and
        // user come from the second; the empty third row changes nothing.
        assertEquals(List.of("8"), column("frejectuser", OPINIONS));
    }

    @Test
    void stillToDeal() {
        save("eb_templateentity", "id", 301L, "number", "T1", "name", "Tmp1");
        save("eb_templateentity", "id", 302L, "number", "T2", "name", "Tmp2");
        opinion(1L, 201L, "1", "a", "N2", "", "0", time(1));
        opinion(2L, 203L, "0", "b", "N2", "", "0", time(2));
        rejectStatus(3L, 101L, "1", 203L, time(2));
        rejectStatus(4L, 101L, "1", 0L, time(3));
        // 201 has an open opinion, so it is not all dealt with; 202 has no opinion.
        assertTrue(AU.checkIsNotAllDeal(List.of(201L)));
        assertFalse(AU.checkIsNotAllDeal(List.of(202L)));
        // 201 rejects on the approval through the bill-level row; 203 has its own status row and
        // rejects on the report.
        assertEquals(Set.of(201L), AU.getRejectOnApproveProcessIds(List.of(201L, 203L)));
        assertEquals(Set.of(203L), AU.getRejectOnReportProcessIds(List.of(201L, 203L)));
        // Each entry is the template number and name joined by two spaces; 202 adds nothing.
        assertEquals(Set.of("T1  Tmp1", "T2  Tmp2"), AU.getNotAllDealProcesses(List.of(201L, 202L, 203L)));
        // With true only the template name is returned.
        assertEquals(Set.of("Tmp1"), AU.getTempNameNumberByProcessIds(Set.of(201L), true));

        List<Long> processIds = new ArrayList<>();
        assertEquals(List.of(101L), AU.getInRejectApproveBills(List.of(101L), processIds));
        // The list passed in is filled with the processes in reject, here 203.
        assertEquals(List.of(203L), processIds);
        save("wf_task", "businesskey", "101", "assignee", USER, "taskdefinitionkey", "N2");
        // Once USER holds a task on node N2 for the bill, process 203 is reported with status "1".
        assertEquals(Map.of(203L, "1"), AU.getProcessRejectStatusByApprove(List.of(101L)));
    }

    @Test
    void rejectNodeIsSubmitNodeOrNamesTheUser() {
        record("submit", "S1");
        rejectStatus(4L, 101L, "1", 0L, time(1));
        // The reject node N2#8_7 is not the submit node S1.
        opinion(3L, 201L, "1", "b", "N3", "N2#8_7", "0", time(2));
        RejectStatus status = AU.getProcessRejectStatus(201L, 101L);
        assertTrue(status.isRejectOnApprove());
        assertFalse(status.isRejectOnReport());
        assertEquals(List.of(101L), status.getApproveBills());
        assertFalse(status.isSubmitNode());
        assertTrue(status.isReportCurDeal());
        // With only the bill-level row, the reject is on the approval, the report side is the one
        // to act, and editing is allowed.
        assertTrue(status.getCanEdit());

        rejectStatus(1L, 101L, "1", 201L, time(1));
        // A process-level row and a newer opinion whose reject node begins with the submit node
        // S1.
        opinion(2L, 201L, "1", "a", "N2", "S1#8", "0", time(3));
        status = AU.getProcessRejectStatus(201L, 101L);
        assertTrue(status.isRejectOnReport());
        assertFalse(status.isRejectOnApprove());
        assertTrue(status.isSubmitNode());
        assertFalse(status.isReportCurDeal());
    }
}
