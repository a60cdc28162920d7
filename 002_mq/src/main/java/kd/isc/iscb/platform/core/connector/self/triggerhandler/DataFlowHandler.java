/*
 * Loads a data flow trigger by id and turns each row of its params entry into an IscApiParam.Field
 * of name, data type and title, kept in row order.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 数据流触发器（iscx_data_flow_trigger）：其输入参数（分录 params：name、data_type、title）。
 */
public class DataFlowHandler {
	public static List<IscApiParam.Field> getDataFlowParam(long dataFlowTriggerId) {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(dataFlowTriggerId, "iscx_data_flow_trigger");
		// An unknown id throws IscBizException with a localized message naming the id, instead of
		// returning an empty list.
		if (trigger == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据流触发器（%s）不存在。", "DataFlowHandler_0", "isc-iscb-platform-core"), dataFlowTriggerId));
		}
		List<IscApiParam.Field> fields = new ArrayList<>();
		for (DynamicObject p : trigger.getDynamicObjectCollection("params")) {
			fields.add(new IscApiParam.Field(p.getString("name"), p.getString("data_type"), p.getString("title")));
		}
		return fields;
	}
}
