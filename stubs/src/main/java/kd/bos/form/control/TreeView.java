// Stand-in for the host (kd.bos): a tree control. What it shows and which nodes are checked is
// printed; the user's click focuses a node and a check toggles one (runner: node TREE ID [check]).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.host.Host;

public class TreeView extends Control {
	private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
	private final Map<String, Map<String, Object>> checked = new LinkedHashMap<>();
	private final TreeState state = new TreeState();
	private TreeNode root;

	public void addTreeNodeClickListener(TreeNodeClickListener l) {
		getListeners().add(l);
	}

	public void addTreeNodeCheckListener(TreeNodeCheckListener l) {
		checkListeners.add(l);
	}

	public void addNode(TreeNode node) {
		updateNode(node);
	}

	/** Shows the tree anew; no node is checked then. */
	public void updateNode(TreeNode node) {
		root = node;
		checked.clear();
		Host.print("tree " + getKey() + ": " + node);
	}

	public void setMulti(boolean multi) {
	}

	public void checkNodes(List<TreeNode> nodes) {
		for (TreeNode n : nodes) {
			checked.put(n.getParentid() + "." + n.getId(), map(n));
		}
		Host.print("checked " + getKey() + ": " + checked.keySet());
	}

	public TreeState getTreeState() {
		return state;
	}

	/** The user's click on the node with the id: it becomes the focused one. */
	public void focus(String id) {
		TreeNode n = root == null ? null : root.getTreeNode(id, Integer.MAX_VALUE);
		state.focus = n == null ? Map.of("id", id) : map(n);
	}

	/** The user's check or uncheck of the node with the id; the check listeners hear it. */
	public void check(String id) {
		TreeNode n = root.getTreeNode(id, Integer.MAX_VALUE);
		if (checked.remove(n.getParentid() + "." + n.getId()) == null) {
			checked.put(n.getParentid() + "." + n.getId(), map(n));
		}
		Host.print("checked " + getKey() + ": " + checked.keySet());
		for (TreeNodeCheckListener l : checkListeners) {
			l.treeNodeCheck(new TreeNodeCheckEvent(this));
		}
	}

	private static Map<String, Object> map(TreeNode n) {
		Map<String, Object> m = new HashMap<>();
		m.put("id", n.getId());
		m.put("parentid", n.getParentid());
		m.put("text", n.getText());
		return m;
	}

	/** The focused and the checked nodes, as {id, parentid, text}. */
	public class TreeState {
		private Map<String, Object> focus;

		public Map<String, Object> getFocusNode() {
			return focus;
		}

		public List<Map<String, Object>> getCheckedNodes() {
			return new ArrayList<>(checked.values());
		}
	}
}
