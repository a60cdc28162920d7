package kd.isc.iscb.formplugin.sf;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

/**
 * 节点上的脚本字段（重试脚本等）在脚本编辑器 isc_script_editor 中编辑；编辑器返回的脚本写回字段。
 */
public class ScriptTextUtil {
	/** Opens the script editor on the retry script; what it returns comes back to actionId. */
	public static void openRetryScriptForm(Object script, AbstractFormPlugin form, String fieldKey, String actionId) {
		open(ResManager.loadKDString("重试脚本", "ScriptTextUtil_0", "isc-iscb-platform-formplugin"), script, form, fieldKey, actionId);
	}

	/** Opens the script editor on a digest script (a WebAPI's in_digest / out_digest); what it returns comes back to actionId. */
	public static void openDigestScriptForm(Object script, AbstractFormPlugin form, String fieldKey, String actionId) {
		open(ResManager.loadKDString("摘要脚本", "ScriptTextUtil_1", "isc-iscb-platform-formplugin"), script, form, fieldKey, actionId);
	}

	private static void open(String caption, Object script, AbstractFormPlugin form, String fieldKey, String actionId) {
		Map<String, Object> params = new HashMap<>();
		params.put("script", script);
		params.put("remark", caption + "：" + fieldKey);
		FormOpener.showForm(form, "isc_script_editor", caption, params, actionId);
	}

	/** The script the editor returned goes into the field named by the action (a cleared script as null). */
	@SuppressWarnings("unchecked")
	public static void retryScriptFormCallBack(ClosedCallBackEvent evt, AbstractFormPlugin form, IDataModel model, String action) {
		if (evt.getReturnData() instanceof Map) {
			model.setValue(action, ((Map<String, Object>) evt.getReturnData()).get("script"));
		}
	}
}
