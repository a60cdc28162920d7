/*
 * Lists the resource categories a script can refer to. create wraps an id, number and title as a
 * Resource whose call runs only for ISC_APIC_SCRIPT and throws UnsupportedOperationException for
 * every other category.
 */
package kd.isc.iscb.platform.core.sf.parser;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.sf.Resource;

/**
 * 可被脚本引用的资源类别（res_category 的大写）。脚本 API 在此执行；其余类别的执行引擎不在本工程中。
 */
public enum ResourceCategory {
	ISC_APIC_SCRIPT, ISC_SERVICE_FLOW, ISC_APIC_FOR_EXTERNAL_API, ISC_APIC_MSERVICE, ISC_CUSTOM_FUNCTION, ISC_APIC_WEBAPI, ISCX_DATA_FLOW_TRIGGER;

	public Resource create(long id, String number, String title) {
		return new Resource(id, number, title) {
			@Override
			public Object call(Object... args) {
				if (ResourceCategory.this != ISC_APIC_SCRIPT) {
					throw new UnsupportedOperationException("资源" + this + "（" + name().toLowerCase() + "）不能在脚本执行工具中调用。");
				}
				DynamicObject api = BusinessDataServiceHelper.loadSingle(id, "isc_apic_script");
				Map<String, Object> ctx = new HashMap<>();
				DynamicObjectCollection inputs = api.getDynamicObjectCollection("inputs");
				// Arguments bind to the API's inputs by position, stopping at the shorter list.
				// For example, 3 arguments and 2 inputs bind two, and the third argument is
				// dropped.
				for (int i = 0; i < inputs.size() && i < args.length; i++) {
					ctx.put(inputs.get(i).getString("input_field"), args[i]);
				}
				// The same map is used both as the compile context and as the evaluation context.
				return IscScript.compile(api.getString("script"), ctx).eval(ctx);
			}
		};
	}
}
