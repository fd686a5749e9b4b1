/*
 * Holds one local approval opinion as a plain mutable bean: its type and text, when it was given,
 * and the user who gave it. Each field has a getter and setter, with no checks and no defaults.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;

/**
 * One opinion of a local (not workflow) approval of a report process.
 */
public class LocalApproveRecord {

    /**
     * Free text; nothing here limits which values it takes.
     */
    private String type;

    private String opinion;

    /**
     * The setter stores the given Date itself, not a copy, so changing that Date afterwards
     * changes this record's time too.
     */
    private Date approveTime;

    private Long approveUser;

    private String userName;

    private String mainJob;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public Date getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(Date approveTime) {
        this.approveTime = approveTime;
    }

    public Long getApproveUser() {
        return approveUser;
    }

    public void setApproveUser(Long approveUser) {
        this.approveUser = approveUser;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMainJob() {
        return mainJob;
    }

    public void setMainJob(String mainJob) {
        this.mainJob = mainJob;
    }
}
