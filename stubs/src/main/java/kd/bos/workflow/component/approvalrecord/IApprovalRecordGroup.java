// Stand-in for the host platform: a group of approval records.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

/**
 * One decision step of a bill's approval history and its items.
 */
public interface IApprovalRecordGroup {

    String getGroupDecisionType();

    List<IApprovalRecordItem> getChildren();
}
