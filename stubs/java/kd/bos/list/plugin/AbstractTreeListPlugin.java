// Stand-in for the Cosmic platform's tree list plug-in base (kd.bos.list.plugin.AbstractTreeListPlugin).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.events.BeforeBuildTreeNodeEvent;

public class AbstractTreeListPlugin extends AbstractListPlugin {
    public void initializeTree(EventObject e) {
    }

    public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) {
    }
}
