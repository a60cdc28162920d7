/*
 * Holds the id of the data flow trigger that a data_flow_invoke node calls. ServiceFlowParser sets
 * it when it builds the flow.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

/**
 * 数据流调用节点的运行期应用：调用的数据流触发器（iscx_data_flow_trigger）。
 */
public class DataFlowInvokeApplication {
	private final long dataFlowTriggerId;

	public DataFlowInvokeApplication(long dataFlowTriggerId) {
		this.dataFlowTriggerId = dataFlowTriggerId;
	}

	public long getDataFlowTriggerId() {
		return dataFlowTriggerId;
	}
}
