// Stand-in for the host (kd.bos): a tree control.
package kd.bos.form.control;

import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
	public void addTreeNodeClickListener(TreeNodeClickListener l) {
		getListeners().add(l);
	}
}
