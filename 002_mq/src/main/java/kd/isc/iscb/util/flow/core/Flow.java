package kd.isc.iscb.util.flow.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 运行期的流程：节点按 id 查找。sourceId 是流程所由发布的定义的 id。
 */
public class Flow {
	private final long id;
	private final long sourceId;
	private final Map<String, Node> nodes = new LinkedHashMap<>();

	public Flow(long id, long sourceId) {
		this.id = id;
		this.sourceId = sourceId;
	}

	public long getId() {
		return id;
	}

	public long getSourceId() {
		return sourceId;
	}

	public void addNode(Node node) {
		nodes.put(node.getId(), node);
	}

	/** The node with the id, else null. */
	public Node getNode(String id) {
		return nodes.get(id);
	}
}
