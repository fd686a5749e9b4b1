/*
 * Carries one submission: its bill form, its dims, the report templates, the bills to re-submit,
 * the approval types and the creator's org, department and position. Fields are set one by one
 * through the setters, but submitDims has no setter, so callers change it in place through
 * getSubmitDims. clone copies the dims and each collection so that a split-off copy can be changed
 * without touching the original; the remaining fields are shared by reference. ApproveBillCommon
 * reads formId and rptTemps from it.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A submission of report templates for approval, and after splitting, the part of it that one
 * approval bill holds.
 */
public class ApproveBillSubMitInfo implements Cloneable {
    /** The bill form; null means eb_approvebill. */
    private String formId;
    /**
     * Created with the object and never replaced, since no setter exists, so getSubmitDims always
     * returns a non-null dims object that callers edit in place.
     */
    private ApproveBillSubMitDim submitDims = new ApproveBillSubMitDim();
    /**
     * Starts as an empty list, but setRptTemps may store null or any Collection;
     * ApproveBillCommon.getTempIds returns an empty set for null.
     */
    private Collection<ApproveBillRptTemp> rptTemps = new ArrayList<>(16);
    /** Existing bills that this submission re-submits. */
    private Set<Long> needReSubmitBills = new HashSet<>(16);
    /** Approval type of the bill, from the approval-type allocations. */
    private Long approveType;
    /** Version of that approval type's allocation; 0 where the type has none (the default type). */
    private Long approveTypeVersion = 0L;
    /** Approval type of the sub-task (t_eb_task). */
    private Long approvalType;
    private Long createOrgId;
    private Long department;
    private Long position;
    private String approveNote;
    /**
     * Starts null, unlike the other collections, and clone copies it only when it has been set.
     */
    private Set<Long> bailOrgIds;
    private String rptProcessType;

    /**
     * A copy holding its own submit dims, template list and id sets.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies each field by reference, so each mutable field below is replaced by a
        // copy of its own.
        ApproveBillSubMitInfo copy = (ApproveBillSubMitInfo) super.clone();
        // Uses ApproveBillSubMitDim.clone, which also copies its template-id set, so the copy's
        // dims and template ids stay apart from the original's.
        copy.submitDims = submitDims == null ? null : submitDims.clone();
        // The list is new but holds the same ApproveBillRptTemp objects, so editing a template in
        // one shows in the other; the copy is always an ArrayList, even if the original was some
        // other Collection.
        copy.rptTemps = rptTemps == null ? null : new ArrayList<>(rptTemps);
        copy.needReSubmitBills = needReSubmitBills == null ? null : new HashSet<>(needReSubmitBills);
        copy.bailOrgIds = bailOrgIds == null ? null : new HashSet<>(bailOrgIds);
        return copy;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public ApproveBillSubMitDim getSubmitDims() {
        return submitDims;
    }

    public Collection<ApproveBillRptTemp> getRptTemps() {
        return rptTemps;
    }

    public void setRptTemps(Collection<ApproveBillRptTemp> rptTemps) {
        this.rptTemps = rptTemps;
    }

    public Set<Long> getNeedReSubmitBills() {
        return needReSubmitBills;
    }

    public void setNeedReSubmitBills(Set<Long> needReSubmitBills) {
        this.needReSubmitBills = needReSubmitBills;
    }

    public Long getApproveType() {
        return approveType;
    }

    public void setApproveType(Long approveType) {
        this.approveType = approveType;
    }

    public Long getApproveTypeVersion() {
        return approveTypeVersion;
    }

    public void setApproveTypeVersion(Long approveTypeVersion) {
        this.approveTypeVersion = approveTypeVersion;
    }

    public Long getApprovalType() {
        return approvalType;
    }

    public void setApprovalType(Long approvalType) {
        this.approvalType = approvalType;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public Long getDepartment() {
        return department;
    }

    public void setDepartment(Long department) {
        this.department = department;
    }

    public Long getPosition() {
        return position;
    }

    public void setPosition(Long position) {
        this.position = position;
    }

    public String getApproveNote() {
        return approveNote;
    }

    public void setApproveNote(String approveNote) {
        this.approveNote = approveNote;
    }

    public Set<Long> getBailOrgIds() {
        return bailOrgIds;
    }

    public void setBailOrgIds(Set<Long> bailOrgIds) {
        this.bailOrgIds = bailOrgIds;
    }

    public String getRptProcessType() {
        return rptProcessType;
    }

    public void setRptProcessType(String rptProcessType) {
        this.rptProcessType = rptProcessType;
    }
}
