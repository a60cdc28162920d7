/*
 * Opens the API call log list, filtered to the numbers of the APIs an operation targeted. In a
 * list plugin the pks are the rows the operation succeeded on; on a form the only pk is the form's
 * own record. Each pk is loaded for its number, and the log list is filtered on its api field
 * being in those numbers.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

/**
 * API 界面共用的操作。
 */
public class ApiCommonUtil {
	/** Opens the API call log (isc_integrate_api_log) of the API: the form's own, or the list's rows the operation ran on. */
	public static void openLog(AbstractFormPlugin plugin, AfterDoOperationEventArgs args) {
		String entity = plugin.getView().getEntityId();
		List<Object> pks = plugin instanceof AbstractListPlugin ? args.getOperationResult().getSuccessPkIds() : Collections.singletonList(plugin.getModel().getDataEntity().getPkValue());
		List<String> numbers = new ArrayList<>();
		for (Object pk : pks) {
			// Pks for which D.l yields 0 are skipped, so an empty pk list, or one holding only
			// such pks, leads to the tip below instead of opening the log.
			if (D.l(pk) != 0) {
				numbers.add(BusinessDataServiceHelper.loadSingle(pk, entity, "number").getString("number"));
			}
		}
		if (numbers.isEmpty()) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请先保存或选择API。", "ApiCommonUtil_0", "isc-iscb-platform-formplugin"));
			return;
		}
		FormOpener.openBillList(plugin, "isc_integrate_api_log", Collections.singletonList(new QFilter("api", "in", numbers)),
				ResManager.loadKDString("API调用日志", "ApiCommonUtil_1", "isc-iscb-platform-formplugin"));
	}
}
