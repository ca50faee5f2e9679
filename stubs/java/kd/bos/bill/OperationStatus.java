// Stand-in for the Cosmic platform's form status (kd.bos.bill.OperationStatus).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
