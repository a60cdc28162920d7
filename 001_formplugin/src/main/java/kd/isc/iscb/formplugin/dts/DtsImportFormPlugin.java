package kd.isc.iscb.formplugin.dts;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The import form (isc_dts_imp), opened with "entity": op "import" saves the resources of the
 * uploaded .dts file (field "file") as records of that entity.
 */
public class DtsImportFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		if (!"import".equals(evt.getOperateKey())) {
			return;
		}
		String file = D.s(getModel().getValue("file"));
		if (file == null) {
			getView().showTipNotification(ResManager.loadKDString("请先上传 .dts 文件。", "DtsImportFormPlugin_0", "isc-iscb-platform-formplugin"));
			return;
		}
		try {
			int count = ExportAndImportFormUtil.importDts(file, getView().getFormShowParameter().getCustomParam("entity"));
			getView().showSuccessNotification(ResManager.loadKDString("导入成功，共 %s 个资源。", "DtsImportFormPlugin_1", "isc-iscb-platform-formplugin", count));
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}
}
