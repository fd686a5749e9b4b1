// Stand-in for the host platform: the workflow status of a bill.
package kd.bos.workflow.api;

/**
 * One status row of a bill's process: status, current node and its participant.
 */
public class BizProcessStatus {

    private final String processStatus;
    private final String currentNodeName;
    private final String participantName;

    public BizProcessStatus(String processStatus, String currentNodeName, String participantName) {
        this.processStatus = processStatus;
        this.currentNodeName = currentNodeName;
        this.participantName = participantName;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }
}
