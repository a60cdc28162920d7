// Stand-in for the host (kd.bos): a node of a tree control, with its children (also read from JSON).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private String parentId;
	private String id;
	private String text;
	private List<TreeNode> children = new ArrayList<>();

	public TreeNode() {
	}

	public TreeNode(String parentId, String id, String text) {
		this.parentId = parentId;
		this.id = id;
		this.text = text;
	}

	public String getParentid() {
		return parentId;
	}

	public void setParentid(String parentId) {
		this.parentId = parentId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void setExpend(boolean expend) {
	}

	public void setCheckable(boolean checkable) {
	}

	public void setDisabled(boolean disabled) {
	}

	/** This node or the first descendant, at most depth levels down, with the id; null if none. */
	public TreeNode getTreeNode(String id, int depth) {
		if (id.equals(this.id)) {
			return this;
		}
		for (TreeNode c : depth <= 0 || children == null ? List.<TreeNode>of() : children) {
			TreeNode n = c.getTreeNode(id, depth - 1);
			if (n != null) {
				return n;
			}
		}
		return null;
	}
}
