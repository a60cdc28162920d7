/*
 * Base list plugin that maps operation keys to export and import actions after a Donothing
 * operation has succeeded. Keys in EXPORT export the succeeded records, keys in EXPORT_BATCH build
 * a zip, and keys in IMPORT open the import form; any exception from these is shown as an error
 * message on the view. On close, the importschema callback refreshes the list, and the export-task
 * callback hands the job result to ExportUtil.
 */
package kd.isc.iscb.formplugin.tpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;

public class AbstractIscListPlugin extends AbstractListPlugin {
	/**
	 * Both camel-case and lower-case spellings are listed because the HashSet lookup is
	 * case-sensitive.
	 */
	private static final Set<String> EXPORT = new HashSet<>(Arrays.asList("export", "exportAPI", "export_data", "exportapi"));
	private static final Set<String> EXPORT_BATCH = new HashSet<>(Arrays.asList("exportzip", "export_zip", "export_batch"));
	private static final Set<String> IMPORT = new HashSet<>(Arrays.asList("import", "importAPI", "import_data", "importapi"));

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);

		try {
			// Failed operations, missing results and operations of any other type are ignored.
			if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess() || !(evt.getSource() instanceof Donothing)) {
				return;
			}

			@SuppressWarnings("deprecation")
			String entity = ((Donothing) evt.getSource()).getEntityId();
			String operationKey = evt.getOperateKey();
			if (EXPORT.contains(operationKey)) {
				// Only the primary keys that succeeded are exported, not every selected row.
				List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
				ExportUtil.exportDts(this, pkIds, entity);
			} else if (EXPORT_BATCH.contains(operationKey)) {
				ExportUtil.exportZip(this, evt, entity);
			} else if (IMPORT.contains(operationKey)) {
				FormOpener.openImportForm(this, getView(), entity);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		if (StringUtils.equals(evt.getActionId(), "importschema")) {
			getView().invokeOperation("refresh");
		} else if (StringUtils.equals(evt.getActionId(), "iscExportTaskCloseCallBack")) {
			ExportUtil.iscExportTaskCallBack(this, evt.getReturnData());
		}
	}

}
