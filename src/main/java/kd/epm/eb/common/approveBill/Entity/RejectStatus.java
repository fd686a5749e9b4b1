package kd.epm.eb.common.approveBill.Entity;

import java.util.List;

/**
 * Where the current user stands towards a report process in approval: auditor of its bill, at the
 * submit node, or the one who must handle a rejected report.
 */
public class RejectStatus {

    /**
     * All flags default to false and both lists to null.
     */
    private boolean auditor;

    private boolean submitNode;

    private boolean rejectOnReport;

    private boolean rejectOnApprove;

    private boolean reportCurDeal;

    private List<Long> processIds;

    private List<Long> approveBills;

    /**
     * @return true when the current user audits the bill, is at the submit node, or must handle
     * the rejected report
     */
    public boolean getCanEdit() {
        // rejectOnReport and rejectOnApprove do not affect this result. Only the three flags named
        // here do.
        return auditor || submitNode || reportCurDeal;
    }

    public boolean isAuditor() {
        return auditor;
    }

    public void setAuditor(boolean auditor) {
        this.auditor = auditor;
    }

    public boolean isSubmitNode() {
        return submitNode;
    }

    public void setSubmitNode(boolean submitNode) {
        this.submitNode = submitNode;
    }

    public boolean isRejectOnReport() {
        return rejectOnReport;
    }

    public void setRejectOnReport(boolean rejectOnReport) {
        this.rejectOnReport = rejectOnReport;
    }

    public boolean isRejectOnApprove() {
        return rejectOnApprove;
    }

    public void setRejectOnApprove(boolean rejectOnApprove) {
        this.rejectOnApprove = rejectOnApprove;
    }

    public boolean isReportCurDeal() {
        return reportCurDeal;
    }

    public void setReportCurDeal(boolean reportCurDeal) {
        this.reportCurDeal = reportCurDeal;
    }

    public List<Long> getProcessIds() {
        return processIds;
    }

    public void setProcessIds(List<Long> processIds) {
        this.processIds = processIds;
    }

    public List<Long> getApproveBills() {
        return approveBills;
    }

    public void setApproveBills(List<Long> approveBills) {
        this.approveBills = approveBills;
    }
}
