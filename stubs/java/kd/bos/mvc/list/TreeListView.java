// Stand-in for the Cosmic platform's tree list view (kd.bos.mvc.list.TreeListView).
package kd.bos.mvc.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListView {
    private final TreeNode root = new TreeNode("", "root", "root");

    public TreeNode getRoot() {
        return root;
    }
}
