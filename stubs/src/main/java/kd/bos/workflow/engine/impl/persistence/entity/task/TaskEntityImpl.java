// Stand-in for the host platform: a workflow task backed by its stored object.
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * A task whose data is the stored wf_task object.
 */
public class TaskEntityImpl implements TaskInfo {

    private final DynamicObject dynamicObject;

    public TaskEntityImpl(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }
}
