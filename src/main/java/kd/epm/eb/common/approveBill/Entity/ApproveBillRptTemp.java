package kd.epm.eb.common.approveBill.Entity;

/**
 * One submitted report template: the template, its sub-task and the task list it came from.
 */
public class ApproveBillRptTemp {
    /**
     * tempId is what ApproveBillCommon.getTempIds collects. Any of the three ids may be null.
     */
    private Long tempId;
    private Long subTaskId;
    private Long taskListId;

    public Long getTempId() {
        return tempId;
    }

    public void setTempId(Long tempId) {
        this.tempId = tempId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }
}
