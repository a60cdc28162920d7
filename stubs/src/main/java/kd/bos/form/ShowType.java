// Stand-in for the host (kd.bos): how a form opens.
package kd.bos.form;

public enum ShowType {
	Modal, NonModal, MainNewTabPage, NewTabPage, InCurrentForm, InContainer, Floating
}
