// Stand-in for the host (kd.bos): the status a bill is shown in.
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW, EDIT, VIEW
}
