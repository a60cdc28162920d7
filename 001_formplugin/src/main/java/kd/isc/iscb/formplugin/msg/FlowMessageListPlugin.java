/*
 * Intercepts hyperlink clicks in a bill list and opens the current row's record in a tab view,
 * using the list's own entity id as the form, so the same handler works for whatever message list
 * it is attached to.
 */
package kd.isc.iscb.formplugin.msg;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

public class FlowMessageListPlugin extends AbstractListPlugin {
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		//取消默认打开
		args.setCancel(true);
		
		String entityName = ((BillList) args.getHyperLinkClickEvent().getSource()).getEntityId();
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		Object selectedId = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		FormOpener.showTabView(this, entityName, selectedId);
	}
}
