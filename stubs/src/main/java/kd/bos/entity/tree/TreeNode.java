// Stand-in for the host (kd.bos): a node of a tree control, with its children.
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {
	private String id;
	private String parentid;
	private String text;
	private List<TreeNode> children;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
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

	@Override
	public String toString() {
		return text + (children == null || children.isEmpty() ? "" : " " + children);
	}
}
