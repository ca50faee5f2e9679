// Stand-in for the Cosmic platform's base-data show parameter (kd.bos.base.BaseShowParameter).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
