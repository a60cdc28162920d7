// Stand-in for the host (kd.bos): the look of a confirm.
package kd.bos.form;

public enum ConfirmTypes {
	Default
}
