package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;

/**
 * One reject opinion given on a report process during approval.
 */
public class RejectOpinionRecord {

    private Date time;

    /**
     * False until it is set. The time and the user id stay null until they are set.
     */
    private boolean rejectOnReport;

    private String opinion;

    private String nodeId;

    private Long userId;

    public Date getTime() {
        return time;
    }

    /**
     * The Date is kept as passed, not copied.
     */
    public void setTime(Date time) {
        this.time = time;
    }

    /**
     * @return true when the opinion came with a reject of the report itself
     */
    public boolean isRejectOnReport() {
        return rejectOnReport;
    }

    public void setRejectOnReport(boolean rejectOnReport) {
        this.rejectOnReport = rejectOnReport;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
