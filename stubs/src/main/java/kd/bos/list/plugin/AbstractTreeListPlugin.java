// Stand-in for the host (kd.bos): the base of plug-ins of lists with a group tree (control "treeview").
package kd.bos.list.plugin;

import java.util.EventObject;

public class AbstractTreeListPlugin extends AbstractListPlugin {
	public void initTreeToolbar(EventObject e) {
	}
}
