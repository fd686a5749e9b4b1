/*
 * Holds the dimension ids of one submission as a mutable bean; CommitCheck reads model, org,
 * period, version and data type from it to build its filter of bills. clone gives a copy with its
 * own set of template ids. The other fields are copied by reference, but Long and String values
 * cannot change, so the copies cannot affect each other through them.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.HashSet;
import java.util.Set;

/**
 * The dimensions a submission is made for: model, business model, org and its view, period,
 * data type, version, and the template ids submitted.
 */
public class ApproveBillSubMitDim implements Cloneable {
    /**
     * Starts as an empty set, but setTempIds may store null or the caller's own set, which is then
     * shared rather than copied.
     */
    private Set<Long> tempIds = new HashSet<>(16);
    private Long modelId;
    private Long bizModelId;
    private Long orgId;
    private Long viewId;
    private String commitType;
    private String selectOrg;
    private Long yearPeriodId;
    private Long dataTypeId;
    private Long versionId;

    /**
     * A copy holding its own set of template ids.
     */
    @Override
    public ApproveBillSubMitDim clone() throws CloneNotSupportedException {
        // super.clone copies each field by reference, so without the next line the copy and the
        // original would share one tempIds set, and adding to one would add to the other.
        ApproveBillSubMitDim copy = (ApproveBillSubMitDim) super.clone();
        // A null set stays null in the copy instead of raising an error.
        copy.tempIds = tempIds == null ? null : new HashSet<>(tempIds);
        return copy;
    }

    public Set<Long> getTempIds() {
        return tempIds;
    }

    public void setTempIds(Set<Long> tempIds) {
        this.tempIds = tempIds;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getCommitType() {
        return commitType;
    }

    public void setCommitType(String commitType) {
        this.commitType = commitType;
    }

    public String getSelectOrg() {
        return selectOrg;
    }

    public void setSelectOrg(String selectOrg) {
        this.selectOrg = selectOrg;
    }

    public Long getYearPeriodId() {
        return yearPeriodId;
    }

    public void setYearPeriodId(Long yearPeriodId) {
        this.yearPeriodId = yearPeriodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }
}
