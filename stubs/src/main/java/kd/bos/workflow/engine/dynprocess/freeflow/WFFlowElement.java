// Stand-in for the host platform: an element of a process definition.
package kd.bos.workflow.engine.dynprocess.freeflow;

/**
 * A process element (node) by id.
 */
public class WFFlowElement {

    private final String id;

    public WFFlowElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
