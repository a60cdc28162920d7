package kd.isc.iscb.formplugin.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打开表单、单据与列表的工具类。
 */
public class FormOpener {
	/** Opens the record in a new tab for viewing. */
	public static void showTabView(AbstractFormPlugin plugin, String formId, Object pk) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId(formId);
		p.setPkId(pk);
		p.setStatus(OperationStatus.VIEW);
		p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		plugin.getView().showForm(p);
	}

	/** Opens a modal form; on closing, the plug-in hears actionId. */
	public static void showModalForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		p.setCaption(caption);
		if (params != null) {
			p.getCustomParams().putAll(params);
		}
		p.getOpenStyle().setShowType(ShowType.Modal);
		if (actionId != null && !actionId.isEmpty()) {
			p.setCloseCallBack(new CloseCallBack(plugin, actionId));
		}
		plugin.getView().showForm(p);
	}
}
