// Stand-in for the host platform: a tree control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * A tree of nodes with ticked node ids. Ticking is what a user does on the page; the ticks stay
 * when the nodes are replaced, as the page keeps its own tick state.
 */
public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>(16);
    private final Set<String> expandedNodeIds = new LinkedHashSet<>(16);
    private final TreeState treeState = new TreeState();

    public TreeView(String key) {
        super(key);
    }

    public void deleteAllNodes() {
        nodes.clear();
        expandedNodeIds.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void expand(String nodeId) {
        expandedNodeIds.add(nodeId);
    }

    /**
     * Ticks the given nodes (only those ids, not their children).
     */
    public void checkNodes(List<TreeNode> checkNodes) {
        for (TreeNode node : checkNodes) {
            treeState.checkedNodeIds.add(node.getId());
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /**
     * The top-level nodes added.
     */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /**
     * The client state of the tree.
     */
    public static class TreeState {

        private final Set<String> checkedNodeIds = new LinkedHashSet<>(16);

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }
    }
}
