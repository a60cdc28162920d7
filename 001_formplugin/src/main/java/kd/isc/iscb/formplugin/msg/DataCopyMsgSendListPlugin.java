/*
 * Replaces the default hyperlink action in a bill list: the clicked row's primary key opens that
 * record in a tab view of form isc_dc_bill_notify.
 */
package kd.isc.iscb.formplugin.msg;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

public class DataCopyMsgSendListPlugin extends AbstractListPlugin {
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		//取消默认打开
		args.setCancel(true);
		
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		Object selectedId = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		FormOpener.showTabView(this, "isc_dc_bill_notify", selectedId);
	}
}
