// Stand-in for the Cosmic platform's before-build-tree-node event (kd.bos.form.events.BeforeBuildTreeNodeEvent).
package kd.bos.form.events;

public class BeforeBuildTreeNodeEvent {
}
