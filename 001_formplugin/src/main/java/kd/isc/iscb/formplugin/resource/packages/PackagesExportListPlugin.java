/*
 * Export-record list handling for the download operation: beforeDoOperation cancels the operation
 * unless exactly one row is selected, and afterDoOperation then exports that row's record through
 * ExportUtil.export, showing any failure in the view.
 */
package kd.isc.iscb.formplugin.resource.packages;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.resource.packages.ExportUtil;
import kd.isc.iscb.util.dt.D;

public class PackagesExportListPlugin extends AbstractListPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate oper = (AbstractOperate) args.getSource();
		String key = oper.getOperateKey();
		if ("download".equals(key)) {
			ListSelectedRowCollection collection = args.getListSelectedData();
			// Cancelling here, before the operation runs, lets afterDoOperation rely on there
			// being one selected record.
			if (collection.size() != 1) {
				String tips = ResManager.loadKDString("只能选择一条数据进行下载", "PackagesExportListPlugin_1",
						"isc-iscb-platform-formplugin");
				getView().showTipNotification(tips);
				args.setCancel(Boolean.TRUE);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		if ("download".equals(key)) {
			// Taking the first successful pk depends on the single-row check above.
			Object pk = args.getOperationResult().getSuccessPkIds().get(0);			
			try {
				ExportUtil.export(D.l(pk), getView());
			} catch (Throwable t) {
				FormOpener.showErrorMessage(getView(), t);
			}
		}
	}
}
