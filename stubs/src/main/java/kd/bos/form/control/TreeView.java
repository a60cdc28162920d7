// Stand-in for the host (kd.bos): a tree control: its nodes (printed as they are added or updated),
// the focused node and the checked ones (printed as they change). The user's click focuses a node,
// a check toggles one (runner: node TREE ID [check]).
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
	private final List<TreeNode> nodes = new ArrayList<>();
	private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
	private final Map<String, Map<String, Object>> checked = new LinkedHashMap<>();
	private final TreeState state = new TreeState();

	public void addTreeNodeClickListener(TreeNodeClickListener l) {
		getListeners().add(l);
	}

	public void addTreeNodeCheckListener(TreeNodeCheckListener l) {
		checkListeners.add(l);
	}

	public void deleteAllNodes() {
		nodes.clear();
	}

	/** Shows the node and its children; no node is checked then. */
	public void addNode(TreeNode node) {
		nodes.add(node);
		checked.clear();
		Host.print("tree " + getKey() + ": " + node.getText() + " [" + children(node) + "]");
	}

	private static String children(TreeNode node) {
		StringBuilder sb = new StringBuilder();
		for (TreeNode c : node.getChildren()) {
			sb.append(sb.length() == 0 ? "" : ", ").append(c.getId()).append(' ').append(c.getText());
			if (c.getChildren() != null && !c.getChildren().isEmpty()) {
				sb.append(" [").append(children(c)).append(']');
			}
		}
		return sb.toString();
	}

	/** Shows the node anew in place of the one with its id. */
	public void updateNode(TreeNode node) {
		nodes.removeIf(n -> n.getId().equals(node.getId()));
		addNode(node);
	}

	public void setMulti(boolean multi) {
	}

	public void setRootVisible(boolean visible) {
	}

	public void expand(String nodeId) {
	}

	public void focusNode(TreeNode node) {
		state.focusNodeId = node.getId();
		TreeNode shown = find(node.getId());
		state.focus = map(shown == null ? node : shown);
	}

	public void checkNodes(List<TreeNode> list) {
		for (TreeNode n : list) {
			checked.put(n.getParentid() + "." + n.getId(), map(n));
		}
		Host.print("checked " + getKey() + ": " + checked.keySet());
	}

	/** The user's check or uncheck of the node with the id; the check listeners hear it. */
	public void check(String id) {
		TreeNode n = find(id);
		if (checked.remove(n.getParentid() + "." + n.getId()) == null) {
			checked.put(n.getParentid() + "." + n.getId(), map(n));
		}
		Host.print("checked " + getKey() + ": " + checked.keySet());
		for (TreeNodeCheckListener l : checkListeners) {
			l.treeNodeCheck(new TreeNodeCheckEvent(this));
		}
	}

	private TreeNode find(String id) {
		for (TreeNode root : nodes) {
			TreeNode n = root.getTreeNode(id, Integer.MAX_VALUE);
			if (n != null) {
				return n;
			}
		}
		return null;
	}

	private static Map<String, Object> map(TreeNode n) {
		Map<String, Object> m = new HashMap<>();
		m.put("id", n.getId());
		m.put("parentid", n.getParentid());
		m.put("text", n.getText());
		return m;
	}

	public TreeState getTreeState() {
		return state;
	}

	/** What the tree shows: the focused node (as {id, parentid, text}) and the checked ones. */
	public class TreeState {
		private String focusNodeId;
		private Map<String, Object> focus;

		public String getFocusNodeId() {
			return focusNodeId;
		}

		public Map<String, Object> getFocusNode() {
			return focus;
		}

		public List<Map<String, Object>> getCheckedNodes() {
			return new ArrayList<>(checked.values());
		}
	}
}
