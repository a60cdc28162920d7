/*
 * Immutable: the constructor sets id, title and application once. Flow keys its nodes by getId, so
 * a node added with an existing id replaces the earlier one.
 */
package kd.isc.iscb.util.flow.core;

/**
 * 流程中的节点：其执行的应用（按节点类型而定，无则为 null）。
 */
public class Node {
	private final String id;
	private final String title;
	private final Object application;

	public Node(String id, String title, Object application) {
		this.id = id;
		this.title = title;
		this.application = application;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Object getApplication() {
		return application;
	}
}
