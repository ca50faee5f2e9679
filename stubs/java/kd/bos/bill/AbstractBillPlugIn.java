// Stand-in for the Cosmic platform's bill form plug-in base (kd.bos.bill.AbstractBillPlugIn).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
