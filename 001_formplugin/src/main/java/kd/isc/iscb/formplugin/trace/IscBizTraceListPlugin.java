/*
 * Handles list hyperlink clicks on the task_number field, in any letter case. It cancels the
 * default handling and opens isc_biz_trace_tree modally, passing the row's id as fid.
 */
package kd.isc.iscb.formplugin.trace;

import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

/**
 * 业务调用关系树形图展示
 */
public class IscBizTraceListPlugin extends AbstractListPlugin {

	public void billListHyperLinkClick(HyperLinkClickArgs args) {

		if ("task_number".equalsIgnoreCase(args.getHyperLinkClickEvent().getFieldName())) {
			args.setCancel(true);
			long id = D.l(((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue());
			// An id of zero or below opens nothing, though the default handling has already been
			// cancelled.
			if (id > 0) {
				HashMap<String, Object> params = new HashMap<>(1);
				params.put("fid", id);
				FormOpener.showModalForm(this, "isc_biz_trace_tree", ResManager.loadKDString("业务调用关系树状图", "IscBizTraceListPlugin_0", "isc-iscb-platform-formplugin"), params, "OK");
			}
		}
	}
}
