// Stand-in for the host (kd.bos): the status a form opens or stands in.
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW, EDIT, VIEW
}
