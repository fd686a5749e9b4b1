/*
 * Tests the read-only lookups of ApproveUtils: page origin flags, processes linked to a bill
 * directly or through matching dimensions, approval descriptions and submit infos, workflow nodes
 * and auditors, and edit rights. Each test starts from an empty store with USER signed in and
 * seeds data through the ApproveUtilsData helpers. Some lookups are checked before and after one
 * extra row is saved, showing which single row turns a result from false to true.
 */
package kd.epm.eb.business.approvetype;

import static kd.epm.eb.business.approvetype.ApproveUtilsData.AU;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.USER;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.bill;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.billWithProcesses;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.record;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.save;
import static kd.epm.eb.business.approvetype.ApproveUtilsData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Page origin, processes of bills, descriptions, workflow state and edit rights. */
class ApproveUtilsQueryTest {

    @BeforeEach
    void setUp() {
        MemoryStore.reset();
        // Signing in matters for lookups tied to the current user, such as the approver check in
        // editRights.
        ApproveUtilsData.signIn(USER);
    }

    @Test
    void pageOrigin() {
        FormView parent = new FormView(null);
        FormView view = new FormView(null);
        assertFalse(AU.isFromAuditPage(view));
        view.setParentView(parent);
        parent.getPageCache().put("isNewApprovePage", "1");
        // The flag is read from the parent view's page cache; without a parent the result is
        // false.
        assertTrue(AU.isFromAuditPage(view));

        BillShowParameter param = new BillShowParameter();
        view.setFormShowParameter(param);
        param.setCustomParam("wfTaskOnlyView", "true");
        param.setCustomParam("isWfApp", true);
        assertTrue(AU.isFromHasDealPage(view));
        assertTrue(AU.isFromWfApp(view));

        param.setAppId("wftask");
        param.setPkId(101L);
        param.setCustomParam("CURNODE", "N3");
        // In the workflow task app with bill 101 at node N3, the answer stays false until the bill
        // has an approval record for activity proc_abc_N3.
        assertFalse(AU.isFromHasDealPage(view, "B"));
        record("submit", "proc_abc_N3");
        assertTrue(AU.isFromHasDealPage(view, "B"));
        param.setAppId("other");
        // Outside the workflow task app the answer is false, even with the matching record
        // present.
        assertFalse(AU.isFromHasDealPage(view, "C"));
        assertFalse(AU.isExtClassExist());
    }

    @Test
    void processesOfBills() {
        billWithProcesses();
        List<Long> bill = List.of(101L);
        // Only 201 and 202 are linked to bill 101; 203 has bill 0.
        assertEquals(Set.of(201L, 202L), AU.getApproveReportProcessIds(bill));
        // 201 and 203 match the bill's org 14 and templates and map to their template; 202, of org
        // 15, is left out.
        assertEquals(Map.of(201L, 301L, 203L, 302L), AU.getApproveRefReportProcessInfo(bill));
        assertEquals(Set.of(201L, 203L), AU.getApproveRefReportProcessIds(bill));
        // The all-entity variant also brings in 202, whose org differs from the bill's.
        assertEquals(Set.of(201L, 202L, 203L), AU.getApproveRefReportProcessInfoWithAllEntity(bill));
        // Starting from 201, the all-entity lookup adds 202, the process of the same bill and
        // template in another org.
        assertEquals(Set.of(201L, 202L), AU.getProcessRefReportProcessInfoWithAllEntity(List.of(201L)));
        assertEquals(Map.of(202L, 301L), AU.getProcessRefTemplateInfo(List.of(202L)));
        assertEquals(101L, AU.getProcessRefApproveBillId(201L));
        // 203 is not linked, so its bill id comes back as 0.
        assertEquals(Map.of(201L, 101L, 203L, 0L), AU.getProcessRefApproveBillIds(List.of(201L, 203L)));
        // Matching by dimensions still finds bill 101 for the unlinked process 203.
        assertEquals(Map.of(203L, 101L), AU.getProcessRefApproveBillIdsByDim(List.of(203L)));
        assertEquals("1", AU.getCurProcessStatus(201L));
        assertNull(AU.getCurProcessStatus(999L));
    }

    @Test
    void descriptionsAndSubmitInfos() {
        billWithProcesses();
        sql("insert into t_eb_approvedesc(fid, fprocessid, fdesc) values (?, ?, ?)", 1L, 203L, "old");
        // Descriptions are keyed by template id, so 301 reaches 201 and 302 reaches 203; 202, of
        // another org, gets none.
        AU.saveApproveDesc(Set.of(101L), "{\"301\":\"d1\",\"302\":\"d2\"}");
        assertEquals(Map.of(201L, "d1", 203L, "d2"), AU.getApproveDescMap(List.of(201L, 202L, 203L)));
        AU.saveApproveDesc(Set.of(101L), "{\"301\":\"x\"}");
        // After a save naming only template 301, the other process's "d2" is replaced by an empty
        // string rather than kept.
        assertEquals(Map.of(201L, "x", 203L, ""), AU.getApproveDescMap(List.of(201L, 203L)));

        AU.saveSubmitInfos(List.of(101L));
        Set<String> infos = QueryServiceHelper.query("eb_approveinforecord", "relateid, type, approveinfo",
                new QFilter[]{new QFilter("type", "in", List.of("0", "1"))}).stream()
                .map(e -> e.getLong("relateid") + ":" + e.getString("type") + ":" + e.getString("approveinfo"))
                .collect(Collectors.toSet());
        // The bill gets a type "0" row with its approve info, and each matching process a type "1"
        // row with its current description.
        assertEquals(Set.of("101:0:info", "201:1:x", "203:1:"), infos);

        AU.deleteRefApproveDesc(List.of(201L, 203L));
        assertTrue(AU.getApproveDescMap(List.of(201L, 203L)).isEmpty());
    }

    @Test
    void workflowState() {
        bill(301L);
        record("submit", "A1");
        record("submit", "A2");
        record("audit", "N2");
        // A2, the activity of the later submit record, is returned; the audit record's N2 is not
        // chosen.
        assertEquals("A2", AU.getSubmitNodeId(WorkflowServiceHelper.getAllApprovalRecord("101")));
        save("wf_processstatus", "businesskey", "101", "processstatus", "1", "currentnodename", "Audit",
                "participantname", "Ann");
        // Only bill 101 has a status row; its entry joins node and participant with " / ", and 102
        // is left out.
        assertEquals(Map.of("101", "Audit / Ann"), AU.getNextAuditor(List.of("101", "102")));

        long taskId = save("wf_task", "businesskey", "101", "assignee", USER, "taskdefinitionkey", "N2").getLong("id");
        assertEquals("N2", AU.getCurNodeId(taskId));
        // A null task id gives an empty string, not null.
        assertEquals("", AU.getCurNodeId(null));
        save("wf_processelement", "businesskey", "101", "elementid", "A2", "jointaudit", false);
        save("wf_processelement", "businesskey", "101", "elementid", "N2", "jointaudit", true);
        assertTrue(AU.isJoinAuditNode(101L));
        // the newest approval record is on the joint-audit node N2
        assertTrue(AU.isJoinAuditNode(101L, true));
        assertFalse(AU.isJoinAuditNode(101L, "N9"));

        assertTrue(AU.notInWorkFlow(101L, "1"));
        save("wf_processinstance", "businesskey", "101");
        // Saving a process instance for the bill is enough to turn the answer to false.
        assertFalse(AU.notInWorkFlow(101L, "1"));
    }

    @Test
    void completedBillIsInWorkFlowOnlyWithHistory() {
        String completed = BgTaskStateEnum.COMPLETED.getNumber();
        // A completed bill with no approval history counts as outside the workflow; one audit
        // record changes that.
        assertTrue(AU.notInWorkFlow(101L, completed));
        record("audit", "N2");
        assertFalse(AU.notInWorkFlow(101L, completed));
    }

    @Test
    void editRights() {
        billWithProcesses();
        assertFalse(AU.getApproveParam(1L, "approveedit"));
        save("eb_modelparam", "model", 1L, "param", 14L, "approveedit", true);
        // The model parameter row for model 1, org 14, turns the flag on.
        assertTrue(AU.getApproveParam(1L, "approveedit"));
        assertFalse(AU.approveEdit(1L, 201L));
        save("wf_approver", "businesskey", "101", "userid", USER);
        // Editing also needs USER among the approvers of bill 101; model 2 has no parameter, so it
        // stays false.
        assertTrue(AU.approveEdit(1L, 201L));
        assertFalse(AU.approveEdit(2L, 201L));
    }
}
