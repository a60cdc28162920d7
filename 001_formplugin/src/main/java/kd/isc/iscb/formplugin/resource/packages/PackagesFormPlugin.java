/*
 * Backs the resource package form: a new package gets a number prefix, the choose_res operation
 * opens a modal multi-select resource picker, and the rows it returns are merged into the
 * entryentity grid. Merging matches rows by the full key built from entity and primary key, so
 * re-picking a resource refreshes its row instead of adding a second one. Saving is blocked unless
 * the grid has between 1 and 100 rows, and res_count is kept equal to the row count both after
 * merging and before a save.
 */
package kd.isc.iscb.formplugin.resource.packages;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.util.dt.D;

public class PackagesFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Only the prefix is preset; the user completes the number.
		getModel().setValue("number", "PACKAGE_");
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate oper = (AbstractOperate) args.getSource();
		String key = oper.getOperateKey();
		if ("save".equals(key)) {
			// A save goes ahead only with 1 to 100 resource rows; for example 101 rows cancels it,
			// while 40 rows sets res_count to 40 and lets it proceed.
			int size = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
			if (size == 0) {
				String tips = ResManager.loadKDString("请选择资源", "PackagesFormPlugin_1", "isc-iscb-platform-formplugin");
				getView().showTipNotification(tips);
				args.setCancel(Boolean.TRUE);
			} else if (size > 100) {
				String tips = ResManager.loadKDString("最多添加100个资源", "PackagesFormPlugin_2", "isc-iscb-platform-formplugin");
				getView().showTipNotification(tips);
				args.setCancel(Boolean.TRUE);
			} else {
				getModel().setValue("res_count", size);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		if ("choose_res".equals(key)) {
			showF7();
		}
	}

	/**
	 * The picker opens modally at 1200x700 with filters hidden; closing it calls closedCallBack
	 * with action id select_res, and the limit of 100 is passed to the picker as a custom
	 * parameter.
	 */
	private void showF7() {
		ListShowParameter p = new ListShowParameter();
		p.setFormId("isc_resource_f7");
		p.getOpenStyle().setShowType(ShowType.Modal);
		p.setF7Style(0);
		p.setMultiSelect(true);
		p.setShowTitle(true);
		p.setHasRight(true);
		StyleCss css = new StyleCss();
		css.setWidth("1200px");
		css.setHeight("700px");
		p.getOpenStyle().setInlineStyleCss(css);
		p.setCloseCallBack(new CloseCallBack(this, "select_res"));
		p.setShowFilter(false);
		p.setShowQuickFilter(false);
		p.setCustomParam("limit", 100);
		getView().showForm(p);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// Closing the picker without a selection returns null, so the grid is left unchanged.
		if (returnData == null) {
			return;
		}
		if ("select_res".equals(actionId)) {
			addResources((ListSelectedRowCollection) returnData);
		}
	}

	/**
	 * Each picked resource is looked up by full key in the existing rows: if found, that row is
	 * reused, otherwise a new row is appended; either way its fields are reloaded from the current
	 * resource data. For example, picking A and B when A is already present updates A's row and
	 * adds one for B, so res_count becomes the old count plus one.
	 */
	private void addResources(ListSelectedRowCollection collection) {
		DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		Map<String, DynamicObject> objectMap = convertToMap(entries);
		for (ListSelectedRow row : collection) {
			Object resourceId = row.getPrimaryKeyValue();
			String entity = row.getFormID();
			String key = SolutionUtil.getFullKey(entity, resourceId);
			DynamicObject existedRes = objectMap.get(key);
			DynamicObject item;
			if (existedRes != null) {
				item = existedRes;

			} else {
				item = entries.addNew();
			}
			DynamicObject res = BusinessDataServiceHelper.loadSingle(resourceId, entity);
			// The type field holds the object-type record whose key is the resource's form id;
			// convertToMap later reads its pk back as the entity name.
			item.set("res_type", BusinessDataServiceHelper.loadSingleFromCache(entity, "bos_objecttype"));
			item.set("res_number", res.getString("number"));
			item.set("res_name", res.getString("name"));
			item.set("res_pk", res.getPkValue());
			// The time field name differs by entity, so SolutionUtil supplies it.
			item.set("res_time", res.get(SolutionUtil.getTimeField(entity)));
		}
		getModel().setValue("res_count", entries.size());
		// The grid is refreshed explicitly so the merged rows appear without reopening the form.
		getView().updateView("entryentity");
	}

	/**
	 * Builds the lookup from existing rows, keyed the same way as in addResources through
	 * SolutionUtil.getFullKey; if two rows share a key, the later row is the one kept.
	 */
	private static Map<String, DynamicObject> convertToMap(DynamicObjectCollection entries) {
		Map<String, DynamicObject> map = new LinkedHashMap<String, DynamicObject>(entries.size());
		for (DynamicObject object : entries) {
			String entity = D.s(((DynamicObject) object.get("res_type")).getPkValue());
			String pk = D.s(object.get("res_pk"));
			map.put(SolutionUtil.getFullKey(entity, pk), object);
		}
		return map;
	}

}
