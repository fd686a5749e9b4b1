// Stand-in for the host platform: a joint-audit node of a process definition.
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * A process element where several approvers audit together.
 */
public class WFJointAuditTask extends WFFlowElement {

    public WFJointAuditTask(String id) {
        super(id);
    }
}
