// Stand-in for the Cosmic platform's tree node click listener (kd.bos.form.control.events.TreeNodeClickListener).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
