// Stand-in for the host (kd.bos): a node of a tree control.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private final String parentId;
	private final String id;
	private final String text;
	private List<TreeNode> children = new ArrayList<>();

	public TreeNode(String parentId, String id, String text) {
		this.parentId = parentId;
		this.id = id;
		this.text = text;
	}

	public String getParentid() {
		return parentId;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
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
}
