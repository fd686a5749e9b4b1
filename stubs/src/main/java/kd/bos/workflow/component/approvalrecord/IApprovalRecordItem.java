// Stand-in for the host platform: one approval record.
package kd.bos.workflow.component.approvalrecord;

/**
 * One approval record: the node (activity) and the time.
 */
public interface IApprovalRecordItem {

    String getTime();

    String getActivityId();
}
