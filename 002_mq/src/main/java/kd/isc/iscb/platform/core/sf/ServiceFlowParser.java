/*
 * Builds the runtime Flow of a released service flow. It loads the release record and maps each
 * resource alias of the source service flow to its referenced id. It then adds one Node, with that
 * node's id and title, for each entry of the definition's nodes list. Only nodes of type
 * data_flow_invoke get an application: a DataFlowInvokeApplication holding the trigger id found by
 * the node's data_flow alias. Every other node gets null.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.parser.n.DataFlowInvokeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.DataFlowInvokeApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.misc.Json;

/**
 * 已发布的服务流程（isc_service_flow_r）的运行期流程。发布记录的 flow 是所由发布的服务流程
 * （isc_service_flow，其变量与资源），define_json_tag 是定义：{"nodes": [{"id", "type", "title", 节点的值…}]}；
 * 类型 data_flow_invoke 的节点以 data_flow 的别名在服务流程的资源中找到调用的数据流触发器。
 */
public class ServiceFlowParser {
	public static Flow getFlow(long releasedFlowId) {
		DynamicObject release = BusinessDataServiceHelper.loadSingle(releasedFlowId, "isc_service_flow_r");
		if (release == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("已发布的服务流程（%s）不存在。", "ServiceFlowParser_0", "isc-iscb-platform-core"), releasedFlowId));
		}
		// The Flow carries the release id and the source flow_id, and getServiceFlowId reads the
		// latter back.
		Flow flow = new Flow(releasedFlowId, release.getLong("flow_id"));
		Map<String, Long> triggers = new HashMap<>();
		DynamicObject source = BusinessDataServiceHelper.loadSingle(flow.getSourceId(), "isc_service_flow");
		// A missing source service flow gives an empty alias map instead of an error. When an
		// alias repeats, the later row's id overwrites the earlier one.
		for (DynamicObject res : source == null ? List.<DynamicObject>of() : source.getDynamicObjectCollection("resources")) {
			triggers.put(res.getString("res_alias"), res.getLong("res_ref_id"));
		}
		Map<String, Object> define = (Map<String, Object>) Json.toObject(release.getString("define_json_tag"));
		// When the definition JSON yields null, the flow is returned with no nodes.
		for (Map<String, Object> node : define == null ? List.<Map<String, Object>>of() : (List<Map<String, Object>>) define.get("nodes")) {
			Object app = null;
			if ("data_flow_invoke".equals(node.get("type"))) {
				// The alias looked up is the part of data_flow before the first '#'.
				app = new DataFlowInvokeApplication(D.l(triggers.get(DataFlowInvokeParser.getDataFlowAlias(node))));
			}
			flow.addNode(new Node(D.s(node.get("id")), D.s(node.get("title")), app));
		}
		return flow;
	}

	/** The id of the service flow (isc_service_flow) that the flow was released from. */
	public static long getServiceFlowId(Flow flow) {
		return flow.getSourceId();
	}
}
