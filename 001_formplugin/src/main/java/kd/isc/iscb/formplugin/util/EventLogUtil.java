package kd.isc.iscb.formplugin.util;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 事件队列（isc_event_queue）的查看。
 */
public class EventLogUtil {
	/** Opens the event queue list in a tab, limited to the events of the type (E: entity events) of the listener; nothing for no listener. */
	public static void showEventLogList(AbstractFormPlugin plugin, String type, Object listenerId) {
		if (listenerId != null) {
			FormOpener.openBillList(plugin, "isc_event_queue", Arrays.asList(new QFilter("type", "=", type), new QFilter("listener", "=", listenerId)),
					ResManager.loadKDString("事件队列", "EventLogUtil_0", "isc-iscb-platform-formplugin"));
		}
	}
}
