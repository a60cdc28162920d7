// Stand-in for the host (kd.bos): the answer to a confirm.
package kd.bos.form;

public enum MessageBoxResult {
	None, OK, Cancel, Yes, No
}
