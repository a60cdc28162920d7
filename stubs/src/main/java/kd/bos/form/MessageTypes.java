// Stand-in for the host (kd.bos): the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
	Default, Commit
}
