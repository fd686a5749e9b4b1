/*
 * Holds the header fields and template ids of one approval bill as a plain mutable bean, with a
 * getter and setter per field and no logic; every field starts null until it is set.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Set;

/**
 * An existing approval bill as read for a submission: its header and template ids.
 */
public class ApproveBillCreateInfo {
    private Long id;
    private String billNo;
    private String billStatus;
    private Long approveType;
    /**
     * Unlike ApproveBillSubMitInfo, which starts its version at 0, approveTypeVersion here stays
     * null until set.
     */
    private Long approveTypeVersion;
    /**
     * The setter stores the given set itself, not a copy, so later changes the caller makes to
     * that set show here too.
     */
    private Set<Long> templates;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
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

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }
}
