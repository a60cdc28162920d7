/*
 * Base for forms that host the custom control editor and talk to it through data commands and
 * events. beforeBindData sends an init command built from the show parameters. A get_script_data
 * operation sends a request command, and the control answers with a return_script_data event whose
 * arguments go to handleScript. Subclasses supply handleScript and may override the 600 by 960
 * size.
 */
package kd.isc.iscb.formplugin.tools;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 脚本编辑器表单的基类：打开时以参数初始化前端编辑器控件 editor；操作 get_script_data（_dl 为执行并下载）向编辑器
 * 取脚本，编辑器以事件 return_script_data 送回后交给 handleScript。
 */
public abstract class AbstractScriptEditorFormPlugin extends AbstractFormPlugin {
	private static final String EDITOR = "editor";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		Map<String, Object> data = new HashMap<>();
		data.put("cmd", "init");
		data.put("id", UUID.randomUUID().toString());
		for (String key : new String[] { "env", "script", "context_variables", "dynamic_tips" }) {
			data.put(key, params.get(key));
		}
		// The editor is editable unless the form was opened in view status.
		data.put("editable", getView().getFormShowParameter().getStatus() != OperationStatus.VIEW);
		data.put("height", getHeight());
		data.put("width", getWidth());
		CustomControl editor = getControl(EDITOR);
		// The init is skipped when the form has no control named editor.
		if (editor != null) {
			editor.setData(data);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if ("get_script_data".equals(key) || "get_script_data_dl".equals(key)) {
			Map<String, Object> data = new HashMap<>();
			// The operation key itself is sent as the command, so the _dl variant reaches the
			// control unchanged.
			data.put("cmd", key);
			data.put("id", UUID.randomUUID().toString());
			((CustomControl) getControl(EDITOR)).setData(data);
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		if ("return_script_data".equals(e.getEventName())) {
			handleScript(e.getEventArgs());
		}
	}

	protected int getHeight() {
		return 600;
	}

	protected int getWidth() {
		return 960;
	}

	/** The editor's answer: the script, or (script tool) a JSON of script, password, links and resources. */
	protected abstract void handleScript(String script);
}
