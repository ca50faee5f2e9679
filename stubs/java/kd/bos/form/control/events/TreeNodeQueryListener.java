// Stand-in for the Cosmic platform's tree node query listener (kd.bos.form.control.events.TreeNodeQueryListener).
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent evt);
}
