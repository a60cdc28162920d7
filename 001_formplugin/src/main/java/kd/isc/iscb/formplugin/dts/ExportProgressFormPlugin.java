package kd.isc.iscb.formplugin.dts;

import java.util.EventObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * The zip export form (isc_export_progress), opened with "data" (the pks, comma-separated) and
 * "entity": it downloads the records as a zip of one .dts file each, then closes.
 */
public class ExportProgressFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		FormShowParameter showParameter = getView().getFormShowParameter();
		Object[] pks = StringUtil.split(D.s(showParameter.getCustomParam("data")), ',');
		ExportAndImportFormUtil.exportZip(getView(), BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(showParameter.getCustomParam("entity"))));
		getView().close();
	}
}
