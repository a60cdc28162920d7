/*
 * Replaces the list's default hyperlink behaviour with a redirect. When a row link is clicked, it
 * cancels the standard handling and loads that post-log record's api_model_tag. It then opens the
 * isc_api_post_test form in a tab, passing the tag as the "log" parameter.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class ApiPostLogListPlugin extends AbstractListPlugin {

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancelling first stops the platform from also running its own link handling for the row.
		args.setCancel(true);
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		long id = D.l(billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
		// Only api_model_tag is loaded, so postLog carries no other fields of the record.
		DynamicObject postLog = BusinessDataServiceHelper.loadSingle(id, "isc_api_post_log", "api_model_tag");
		String apiModelTag = postLog.getString("api_model_tag");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("log", apiModelTag);
		FormOpener.showTabForm(this, "isc_api_post_test", null, params, null);
	}

}
