// Stand-in for the Cosmic platform's button metadata (kd.bos.metadata.form.control.ButtonAp).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {
}
