/*
 * Opens a data flow resource's bill form for editing, in a new main tab of the given plugin's
 * view.
 */
package kd.isc.iscb.platform.core.content;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 数据流资源（iscx_resource）。
 */
public class DataFlowResourceUtil {
	/** Opens the resource for editing in a new tab. */
	public static void openResourceEditor(long resourceId, AbstractFormPlugin plugin) {
		BillShowParameter showParameter = new BillShowParameter();
		// The form id is the enum constant's name, which is the entity code iscx_resource.
		showParameter.setFormId(ResourceType.iscx_resource.name());
		showParameter.setPkId(resourceId);
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		plugin.getView().showForm(showParameter);
	}
}
