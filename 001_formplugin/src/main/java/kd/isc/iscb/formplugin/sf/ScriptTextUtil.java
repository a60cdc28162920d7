package kd.isc.iscb.formplugin.sf;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

/**
 * 脚本字段的编辑：在脚本编辑器（isc_script_editor）中打开字段的脚本，关闭时写回字段。
 */
public class ScriptTextUtil {
	/** Opens the editor with the digest script; its return comes to the plug-in under callbackId. */
	public static void openDigestScriptForm(Object script, AbstractFormPlugin plugin, String fieldKey, String callbackId) {
		Map<String, Object> params = new HashMap<>();
		params.put("script", script == null ? null : script.toString());
		params.put("field", fieldKey);
		FormOpener.showForm(plugin, "isc_script_editor", ResManager.loadKDString("摘要脚本", "ScriptTextUtil_0", "isc-iscb-platform-formplugin"), params, callbackId);
	}

	/** Writes the script the editor returned into the field; nothing when it was closed without returning. */
	@SuppressWarnings("unchecked")
	public static void retryScriptFormCallBack(ClosedCallBackEvent evt, AbstractFormPlugin plugin, IDataModel model, String fieldKey) {
		if (evt.getReturnData() instanceof Map) {
			model.setValue(fieldKey, ((Map<String, Object>) evt.getReturnData()).get("script"));
		}
	}
}
