// Stand-in for the host (kd.bos): a tree control: its nodes (printed as they are added) and the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.host.Host;

public class TreeView extends Control {
	private final List<TreeNode> nodes = new ArrayList<>();
	private final TreeState state = new TreeState();

	public void addTreeNodeClickListener(TreeNodeClickListener l) {
		getListeners().add(l);
	}

	public void deleteAllNodes() {
		nodes.clear();
	}

	public void addNode(TreeNode node) {
		nodes.add(node);
		StringBuilder sb = new StringBuilder("tree " + getKey() + ": " + node.getText() + " [");
		for (TreeNode c : node.getChildren()) {
			sb.append(c == node.getChildren().get(0) ? "" : ", ").append(c.getId()).append(' ').append(c.getText());
		}
		Host.print(sb.append(']').toString());
	}

	public void setMulti(boolean multi) {
	}

	public void setRootVisible(boolean visible) {
	}

	public void expand(String nodeId) {
	}

	public void focusNode(TreeNode node) {
		state.focusNodeId = node.getId();
	}

	public TreeState getTreeState() {
		return state;
	}

	/** What the tree shows: the focused node. */
	public static class TreeState {
		private String focusNodeId;

		public String getFocusNodeId() {
			return focusNodeId;
		}
	}
}
