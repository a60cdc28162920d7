// Stand-in for the host (kd.bos): a check of a tree node; the source is the tree.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public TreeNodeCheckEvent(Object source) {
		super(source);
	}
}
