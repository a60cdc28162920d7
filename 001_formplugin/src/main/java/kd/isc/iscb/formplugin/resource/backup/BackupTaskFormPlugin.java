/*
 * Edits a backup task whose entry grid lists the resources to back up. Operation choose_res opens
 * a multi-select resource picker, and its select_res close callback merges the picked rows into
 * the grid by a full key built from entity and primary key, so picking a resource again refreshes
 * its row instead of duplicating it. Saving is blocked unless the grid has between 1 and 100 rows,
 * the same limit passed to the picker. Operation log opens the log of one selected row, and
 * editing the name derives billno.
 */
package kd.isc.iscb.formplugin.resource.backup;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public class BackupTaskFormPlugin extends AbstractFormPlugin {
	
	@Override 
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate oper = (AbstractOperate) args.getSource();
		String key = oper.getOperateKey();
		// Example: with 0 rows the select-resource tip shows, and with 101 rows the limit tip
		// shows; either way the save is cancelled.
		if ("save".equals(key)) {
			int size = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
			if (size == 0) {
				String tips = ResManager.loadKDString("请选择资源", "BackupTaskFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]);
				getView().showTipNotification(tips);
				args.setCancel(Boolean.TRUE);
				return;
			}
			// 最多添加100个资源
			if (size > 100) {
				String tips = ResManager.loadKDString("最多添加100个资源", "BackupTaskFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]);
				getView().showTipNotification(tips);
				args.setCancel(Boolean.TRUE);
			}
		}
	}
	
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		if ("choose_res".equals(key)) {
			showF7();
		} else if ("log".equals(key)) {
			showLog();
		}
	}

	private void showLog() {
		EntryGrid entryGrid = getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		// Exactly one grid row must be selected; with none or with two selected, only the tip
		// appears and no log opens.
		if (selectRows.length != 1) {
			String tips = String.format(ResManager.loadKDString("请选择一条数据查看日志", "BackupTaskFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
			getView().showTipNotification(tips);
			return;
		}
		DynamicObject selectRes = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(selectRows[0]);
		// The resource type's number and the stored resource pk tell Util.showLog which resource's
		// log to show.
		Util.showLog(getView(), selectRes.getString("res_type.number"), selectRes.getString("res_pk"));
	}
	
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
		
		// The limit of 100 matches the size check made on save in beforeDoOperation.
		p.setCustomParam("limit", 100);
		getView().showForm(p);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// Null return data, as when the picker is closed without a choice, leaves the grid
		// untouched.
		if (returnData == null) {
			return;
		}
		if ("select_res".equals(actionId)) {
			addResources((ListSelectedRowCollection) returnData);
		}
	}
	
	private void addResources(ListSelectedRowCollection collection) {
		DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		// Existing rows are indexed once before the loop; rows added inside the loop are not put
		// into the map.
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
			// Every picked row, new or existing, is reloaded so that its number, name, pk and time
			// are current; the name of the time field comes from SolutionUtil.getTimeField for the
			// entity.
			DynamicObject res = BusinessDataServiceHelper.loadSingle(resourceId, entity);
			// res_type is the bos_objecttype record loaded by the entity id, so its pk is that
			// entity id, and convertToMap later uses it in the key.
			item.set("res_type", BusinessDataServiceHelper.loadSingleFromCache(entity, "bos_objecttype"));
			item.set("res_number", res.getString("number"));
			item.set("res_name", res.getString("name"));
			item.set("res_pk", res.getPkValue());
			item.set("res_time", res.get(SolutionUtil.getTimeField(entity)));
		}
		// The grid is refreshed once, after all rows are written.
		getView().updateView("entryentity");
	}
	
	private static Map<String, DynamicObject> convertToMap(DynamicObjectCollection entries) {
		Map<String, DynamicObject> map = new LinkedHashMap<String, DynamicObject>(entries.size());
		for (DynamicObject object : entries) {
			String entity = D.s(((DynamicObject) object.get("res_type")).getPkValue());
			String pk = D.s(object.get("res_pk"));
			map.put(SolutionUtil.getFullKey(entity, pk), object);
		}
		return map;
	} 
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (e.getProperty().getName().equals("name")) {
			// Only the first change in the set is read; an empty new name leaves billno as it was.
			String name = D.s(e.getChangeSet()[0].getNewValue());
			if (!StringUtil.isEmpty(name)) {
				getModel().setValue("billno", Hash.mur32(name));
			}
		}
	}

}
