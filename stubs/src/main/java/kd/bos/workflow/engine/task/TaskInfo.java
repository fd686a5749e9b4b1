// Stand-in for the host platform: a workflow task.
package kd.bos.workflow.engine.task;

/**
 * A workflow task.
 */
public interface TaskInfo {
}
