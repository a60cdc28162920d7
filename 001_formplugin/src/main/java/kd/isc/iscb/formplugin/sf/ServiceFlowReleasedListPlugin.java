/*
 * List plugin for released service flow records (isc_service_flow_r). After an operation it opens
 * the selected flow's diagram, opens the record as a tab, or compares two selected records in a
 * diff form with the older one on side A. A click on the number hyperlink opens the diagram in
 * place of the default action. Any exception from these operations is rethrown through D.e.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class ServiceFlowReleasedListPlugin extends AbstractListPlugin implements Const {
	private static final String ISC_SERVICE_FLOW_R = "isc_service_flow_r";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		try {
			String operateKey = args.getOperateKey();
			if ("service_flow_editor".equals(operateKey)) {
				openFlowDiagram(args);
			} else if ("attribute".equals(operateKey)) {
				Object id = FormOpener.getSelectedId(this, args);
				if (id != null) {
					FormOpener.showTabView(this, ISC_SERVICE_FLOW_R, id);
				}
			} else if ("diff_comp".equals(operateKey)) {
				Pair<Object, Object> twins = FormOpener.getSelectedTwins(this, args);
				if (twins != null) {
					DynamicObject ra = load(twins.getA());
					DynamicObject rb = load(twins.getB());
					// Swaps the records so that A has the earlier or equal modifytime. With A at
					// 200 and B at 100, A becomes the record at 100.
					if (D.l(ra.get("modifytime")) > D.l(rb.get("modifytime"))) {
						DynamicObject tmp = ra;
						ra = rb;
						rb = tmp;
					}
					showDiff(this, ra, rb);
				}
			}
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	/**
	 * define_json_tag is parsed from text into objects on both sides, so the diff form gets
	 * structured data rather than raw strings.
	 */
	static void showDiff(AbstractFormPlugin form, DynamicObject ra, DynamicObject rb) {
		Map<String, Object> a = DynamicObjectUtil.object2Map(ra);
		Map<String, Object> b = DynamicObjectUtil.object2Map(rb);
		a.put("define_json_tag", Json.toObject(D.s(a.get("define_json_tag"))));
		b.put("define_json_tag", Json.toObject(D.s(b.get("define_json_tag"))));
		Map<String, Object> params = new HashMap<>();
		params.put("A", a);
		params.put("B", b);
		params.put("entity", ISC_SERVICE_FLOW_R);
		FormOpener.showForm(form, "isc_diff_comp", params);
	}

	private DynamicObject load(Object id) {
		return BusinessDataServiceHelper.loadSingle(id, ISC_SERVICE_FLOW_R);
	}

	private void openFlowDiagram(AfterDoOperationEventArgs args) {
		long id = D.l(FormOpener.getSelectedId(this, args));
		// Only a positive id opens the diagram.
		if (id > 0) {
			Util.openFlowDiagram(this, id, null);
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if ("number".equalsIgnoreCase(args.getHyperLinkClickEvent().getFieldName())) {
			// Cancels the default hyperlink action, and the diagram is opened instead.
			args.setCancel(true);

			long id = D
					.l(((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo()
							.getPrimaryKeyValue());
			if (D.l(id) > 0) {
				Util.openFlowDiagram(this, id, null);
			}
		}
	}
}
