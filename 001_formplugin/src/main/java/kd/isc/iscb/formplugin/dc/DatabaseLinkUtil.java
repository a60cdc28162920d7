package kd.isc.iscb.formplugin.dc;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 连接配置的测试：测试连接与 eas 回调测试。
 */
public class DatabaseLinkUtil {
	private static final String STATE = "state";

	/**
	 * Opens a connection of the saved link through its type's factory and closes it again; the
	 * outcome is shown and kept in state ("1" connected, "0" failed) on the form and the stored
	 * record alike, and in guide mode as the parent's teststate.
	 */
	public static void testConnection(Map<String, Object> params, IFormView view, DynamicObject link) {
		long id = D.l(link.getPkValue());
		String state = "1";
		try (ConnectionWrapper cn = ConnectionManager.getConnection(id)) {
			view.showSuccessNotification("Connection test succeeded: " + cn.getConfig().getString("number"));
		} catch (Throwable e) {
			state = "0";
			FormOpener.showErrorMessage(view, "Connection test failed: " + StringUtil.getMessage(e), ShowStackTraceUtil.getErrorMsg(e));
		}
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
		stored.set(STATE, state);
		ConnectorUtil.save(stored);
		view.getModel().setValue(STATE, state);
		if (D.x(params.get("is_guide_mode"))) {
			view.getParentView().getPageCache().put("teststate", String.valueOf("1".equals(state)));
		}
	}

	/** Has the link's eas server call this environment back with the link's access key, and shows its answer. */
	public static void callbackTest(AbstractFormPlugin plugin, AfterDoOperationEventArgs args) {
		String url = UrlService.getDomainContextUrl();
		Map<?, ?> response = Util.callbackTest(plugin.getModel().getDataEntity(), url);
		plugin.getView().showSuccessNotification("Callback test: the server reached " + url + " (HTTP " + response.get("status") + ").");
	}
}
