// Stand-in for the host (kd.bos): names the plug-in (and action) that hears a form's closing.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
	private final IFormPlugin plugin;
	private final String actionId;

	public CloseCallBack(IFormPlugin plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}

	public IFormPlugin getPlugin() {
		return plugin;
	}

	public String getActionId() {
		return actionId;
	}
}
