// Stand-in for the Cosmic platform's fieldset panel metadata (kd.bos.metadata.form.container.FieldsetPanelAp).
package kd.bos.metadata.form.container;

public class FieldsetPanelAp extends ContainerAp {
}
