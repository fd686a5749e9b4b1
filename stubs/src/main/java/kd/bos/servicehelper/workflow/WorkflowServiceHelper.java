// Stand-in for the host platform: workflow queries. There is no process engine; answers come from
// the wf_* records that a caller saved in the store (business key = String of the bill id).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFJointAuditTask;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * Entities read: wf_task (businesskey, assignee, taskdefinitionkey), wf_approvalrecord
 * (businesskey, decisiontype; entry items: activityid, time), wf_processinstance (businesskey),
 * wf_processstatus (businesskey, processstatus, currentnodename, participantname), wf_approver
 * (businesskey, userid), wf_processelement (businesskey, elementid, jointaudit). Rows are
 * taken in the order the store returns them, which is the order they were saved in.
 */
public class WorkflowServiceHelper {

    /**
     * Approval record groups of the bill in saved order; empty when there are none.
     */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        List<IApprovalRecordGroup> groups = new ArrayList<>(16);
        for (DynamicObject head : queryByKey("wf_approvalrecord", "id", businessKey)) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(head.getLong("id"), "wf_approvalrecord");
            List<IApprovalRecordItem> items = new ArrayList<>(16);
            for (DynamicObject item : record.getDynamicObjectCollection("items")) {
                items.add(new RecordItem(item.getString("activityid"), item.getString("time")));
            }
            groups.add(new RecordGroup(record.getString("decisiontype"), items));
        }
        return groups;
    }

    /**
     * True while a process instance of the bill exists.
     */
    public static boolean inProcess(String businessKey) {
        return QueryServiceHelper.exists("wf_processinstance",
                new QFilter[]{new QFilter("businesskey", "=", businessKey)});
    }

    /**
     * Status rows by business key; keys without rows are left out.
     */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> statusMap = new HashMap<>(16);
        if (businessKeys == null || businessKeys.length == 0) {
            return statusMap;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("wf_processstatus",
                "businesskey, processstatus, currentnodename, participantname",
                new QFilter[]{new QFilter("businesskey", "in", Arrays.asList(businessKeys))});
        for (DynamicObject row : rows) {
            statusMap.computeIfAbsent(row.getString("businesskey"), k -> new ArrayList<>(4))
                    .add(new BizProcessStatus(row.getString("processstatus"), row.getString("currentnodename"),
                            row.getString("participantname")));
        }
        return statusMap;
    }

    /**
     * Id of the first task of the bill assigned to the user, or null.
     */
    public static Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
        if (userId == null) {
            return null;
        }
        QFilter filter = new QFilter("businesskey", "=", businessKey);
        filter.and("assignee", "=", userId);
        DynamicObjectCollection tasks = QueryServiceHelper.query("wf_task", "id", new QFilter[]{filter});
        return tasks.isEmpty() ? null : tasks.get(0).getLong("id");
    }

    /**
     * The task with the id, or null.
     */
    public static TaskInfo findTaskById(Long taskId) {
        if (taskId == null) {
            return null;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "wf_task");
        return task == null ? null : new TaskEntityImpl(task);
    }

    /**
     * Approver user ids of the bill; empty when there are none.
     */
    public static List<Long> getApproverByBusinessKey(String businessKey) {
        List<Long> approvers = new ArrayList<>(16);
        for (DynamicObject row : queryByKey("wf_approver", "userid", businessKey)) {
            approvers.add(row.getLong("userid"));
        }
        return approvers;
    }

    /**
     * Process elements of the bill in saved order; joint-audit elements are {@link WFJointAuditTask}s.
     */
    public static List<WFFlowElement> getProcessElements(DynamicObject bill, String operationKey) {
        List<WFFlowElement> elements = new ArrayList<>(16);
        if (bill == null) {
            return elements;
        }
        String businessKey = String.valueOf(bill.getLong("id"));
        for (DynamicObject row : queryByKey("wf_processelement", "elementid, jointaudit", businessKey)) {
            String elementId = row.getString("elementid");
            elements.add(row.getBoolean("jointaudit") ? new WFJointAuditTask(elementId) : new WFFlowElement(elementId));
        }
        return elements;
    }

    /** The rows of the bill, in saved order. */
    private static DynamicObjectCollection queryByKey(String entityName, String fields, String businessKey) {
        return QueryServiceHelper.query(entityName, fields,
                new QFilter[]{new QFilter("businesskey", "=", businessKey)});
    }

    private static class RecordGroup implements IApprovalRecordGroup {

        private final String decisionType;
        private final List<IApprovalRecordItem> children;

        RecordGroup(String decisionType, List<IApprovalRecordItem> children) {
            this.decisionType = decisionType;
            this.children = children;
        }

        @Override
        public String getGroupDecisionType() {
            return decisionType;
        }

        @Override
        public List<IApprovalRecordItem> getChildren() {
            return children;
        }
    }

    private static class RecordItem implements IApprovalRecordItem {

        private final String activityId;
        private final String time;

        RecordItem(String activityId, String time) {
            this.activityId = activityId;
            this.time = time;
        }

        @Override
        public String getTime() {
            return time;
        }

        @Override
        public String getActivityId() {
            return activityId;
        }
    }
}
