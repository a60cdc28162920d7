// Stand-in for the host (kd.bos): names the plug-in (or, without one, the form's plug-ins) that hears a confirm's answer.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
	private final String callBackId;
	private final IFormPlugin plugin;

	public ConfirmCallBackListener(String callBackId) {
		this(callBackId, null);
	}

	public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public String getCallBackId() {
		return callBackId;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}
}
