package kd.isc.iscb.formplugin.dts;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

/**
 * The import form (isc_dts_imp, an import record), opened with "entity": a new record gets its
 * number and the entity's title; op "import" saves the resources of the uploaded .dts file
 * (field "file") as records of that entity, or, without a file, those parsed into the record.
 */
public class DtsImportFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		getModel().setValue("billno", Hash.mur32(IDService.get().genLongId()));
		getModel().setValue("res_type", FileResourceUtil.getEntityTitle(getView().getFormShowParameter().getCustomParam("entity")));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		if (!"import".equals(evt.getOperateKey())) {
			return;
		}
		String file = D.s(getModel().getValue("file"));
		boolean parsed = file == null && "PARSED".equals(getModel().getValue("progress"));
		if (file == null && !parsed) {
			getView().showTipNotification(ResManager.loadKDString("请先上传 .dts 文件。", "DtsImportFormPlugin_0", "isc-iscb-platform-formplugin"));
			return;
		}
		try {
			int count = parsed ? ExportAndImportFormUtil.importParsed(getModel().getDataEntity()) : ExportAndImportFormUtil.importDts(file, getView().getFormShowParameter().getCustomParam("entity"));
			getView().showSuccessNotification(ResManager.loadKDString("导入成功，共 %s 个资源。", "DtsImportFormPlugin_1", "isc-iscb-platform-formplugin", count));
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}
}
