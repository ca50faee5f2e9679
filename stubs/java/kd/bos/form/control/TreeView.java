// Stand-in for the Cosmic platform's tree view control (kd.bos.form.control.TreeView).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public List<TreeNodeQueryListener> getQueryListeners() {
        return queryListeners;
    }

    public List<TreeNodeClickListener> getClickListeners() {
        return clickListeners;
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void setMulti(boolean multi) {
    }

    /** Puts the node under the node of its parent id (at the top when there is none); a known id is kept once. */
    public void addNode(TreeNode node) {
        if (find(nodes, node.getId()) == null) {
            TreeNode parent = find(nodes, node.getParentId());
            (parent == null ? nodes : parent.getChildren()).add(node);
        }
    }

    public void addNodes(List<TreeNode> nodes) {
        nodes.forEach(this::addNode);
    }

    private static TreeNode find(List<TreeNode> nodes, String id) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getId().equals(id) ? n : find(n.getChildren() == null ? List.of() : n.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * This stub does nothing, whereas the platform's tree view expands the node on the client.
     */
    public void expand(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentId());
        focus.put("text", node.getText());
        treeState.setFocusNode(focus);
    }

    public void setRootVisible(boolean visible) {
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }
}
