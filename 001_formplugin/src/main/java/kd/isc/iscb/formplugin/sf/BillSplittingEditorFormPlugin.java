/*
 * Drives a dialog that configures bill splitting: a source variable, a target array variable whose
 * schema matches the source's type, and a list of split fields. beforeBindData fills the form from
 * the custom parameters passed by the opener. On a successful returndata operation the form is
 * validated, and that same parameter map, updated, is sent back to the parent. Changing the source
 * rebuilds the target combo and clears the field rows. Double-clicking a field cell opens a field
 * picker over the source's schema tree, and closedCallBack merges the picked fields into the rows.
 */
package kd.isc.iscb.formplugin.sf;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.sf.select.TreeModel;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Implements CellClickListener so the entryentity grid can report double clicks to this plugin.
 */
public class BillSplittingEditorFormPlugin extends AbstractFormPlugin implements Const, CellClickListener {
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		getModel().setValue("title", params.get("title"));
		getModel().setValue("source", params.get("source"));
		getModel().setValue("target", params.get("target"));
		// When an entry list is passed in, it replaces any existing rows, and each map supplies
		// one row's field and desc.
		List<Map<String, Object>> entryentity = (List<Map<String, Object>>) params.get("entryentity");
		if (entryentity != null) {
			DynamicObjectCollection collection = getModel().getEntryEntity("entryentity");
			collection.clear();
			for (Map<String, Object> map : entryentity) {
				DynamicObject obj = collection.addNew();
				obj.set("field", map.get("field"));
				obj.set("desc", map.get("desc"));
			}
		}
		// In edit mode the source combo lists every non-simple variable. The target combo is
		// seeded only when a source was passed in, since its choices depend on the source's type.
		if (isEditable()) {
			List<ComboItem> vars = getVarComboItems(false, 0);
			ComboEdit combo = getView().getControl("source");
			combo.setComboItems(vars);
			if (params.get("source") != null) {
				initTarCombo(D.s(params.get("source")));
			}
		} else {
			// View mode locks the form and hands each combo and its description key to
			// EditorUtil.setInstCombo, instead of listing variables.
			getView().setStatus(OperationStatus.VIEW);
			EditorUtil.setInstCombo(this, "source", "source_desc");
			EditorUtil.setInstCombo(this, "target", "target_desc");
		}
		// Each schema button (src, tar) is shown only while its variable is set, both here and in
		// propertyChanged.
		refreshClickButton(getModel().getDataEntity().getString("source"), "src");
		refreshClickButton(getModel().getDataEntity().getString("target"), "tar");
	}

	public void refreshClickButton(String alias, String buttonKey) {
		if (StringUtil.isEmpty(alias)) {
			getView().setVisible(Boolean.FALSE, new String[] { buttonKey });
		} else {
			getView().setVisible(Boolean.TRUE, new String[] { buttonKey });
		}
	}

	/**
	 * Simple-value variables are always left out. When needMulti is false, every other variable is
	 * listed. When it is true, only array variables are listed whose type schema has the same
	 * full_name as the schema metaID. A metaID of 0 or less yields an empty list.
	 */
	public List<ComboItem> getVarComboItems(boolean needMulti, long metaID) {
		List<ComboItem> vars = new ArrayList<>();
		DynamicObject flow = EditorUtil.getFlow(this);

		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		for (DynamicObject variable : variables) {
			if (!"isc_type_simple_value".equals(variable.get("var_category"))) {
				ComboItem item = new ComboItem();
				String var_name = D.s(variable.get("var_name"));
				item.setValue(var_name);
				String var_desc = D.s(variable.get("var_desc"));

				item.setCaption(new LocaleString(Util.getVarOrResName(var_desc, var_name)));
				if (needMulti && D.x(variable.get("is_array"))) {
					if (metaID > 0) {
						long var_type_id = variable.getLong("var_type_id");
						QFilter q = new QFilter("id", "=", Long.valueOf(var_type_id));

						// The schema's full_name is reloaded for every array variable. The exists
						// query then checks whether the variable's own type record has that same
						// full_name, so distinct schema records sharing a full name still match.
						String fullname =
								BusinessDataServiceHelper.loadSingle(Long.valueOf(metaID), "isc_metadata_schema", "full_name")
										.getString("full_name");
						q.and(new QFilter("full_name", "=", fullname));

						if (QueryServiceHelper.exists("isc_metadata_schema", new QFilter[] { q })) {
							vars.add(item);
						}
					}

				} else if (!needMulti) {
					vars.add(item);
				}
			}
		}
		return vars;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();

		// Only the first change in the set is read, and its new value is the chosen variable
		// alias.
		String alias = D.s(e.getChangeSet()[0].getNewValue());
		if ("source".equals(name)) {
			refreshClickButton(alias, "src");

			// A new source changes which targets are valid and makes the chosen fields stale, so
			// the target list is rebuilt and the field rows are cleared and redrawn.
			initTarCombo(alias);
			DynamicObjectCollection collection =
					getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			collection.clear();
			getView().updateView("entryentity");
		} else if ("target".equals(name)) {
			refreshClickButton(alias, "tar");
		}
	}

	/**
	 * Offers as targets only the array variables whose type schema shares the source type's
	 * full_name. For example, a source typed with schema 42 lists each array variable whose type
	 * record has the same full_name as record 42.
	 */
	public void initTarCombo(String alias) {
		DynamicObject var = EditorUtil.getVar(this, alias);
		long metaId = var.getLong("var_type_id");

		List<ComboItem> vars = getVarComboItems(true, metaId);
		ComboEdit combo = getView().getControl("target");

		combo.setComboItems(vars);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		String key = ((Control) src).getKey();
		// The src and tar buttons open the schema view for the type of the currently selected
		// source or target variable.
		if ("src".equals(key)) {
			DynamicObject source = EditorUtil.getVar(this, getModel().getDataEntity().getString("source"));
			long metaId = source.getLong("var_type_id");

			FormOpener.showView(this, "isc_metadata_schema", Long.valueOf(metaId));
		} else if ("tar".equals(key)) {
			DynamicObject target = EditorUtil.getVar(this, getModel().getDataEntity().getString("target"));
			long metaId = target.getLong("var_type_id");
			FormOpener.showView(this, "isc_metadata_schema", Long.valueOf(metaId));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		Object returnData = evt.getReturnData();
		if (returnData == null) {
			return;
		}

		// Handles the picker opened by cellDoubleClick under action "field". currNodeId holds a
		// JSON list of picked nodes with id and text, and $row is the row that was double-clicked.
		if ("field".equals(action) && (returnData instanceof Map)) {
			Map<String, Object> params = (Map) returnData;
			List<Map<String, Object>> nodes = (List<Map<String, Object>>) Json.toObject(D.s(params.get("currNodeId")));

			DynamicObjectCollection fields = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			int index = D.i(params.get("$row"));
			// A single pick overwrites the clicked row, unless that field already sits in some
			// row, in which case nothing changes.
			if (nodes.size() == 1) {
				Map<String, Object> map = nodes.get(0);
				String field = D.s(map.get("id"));
				if (!hasField(fields, field, "field")) {
					DynamicObject entry = fields.get(index);
					entry.set("field", field);
					entry.set("desc", map.get("text"));
				}
			} else {
				// With several picks, the clicked row is dropped if it is still blank, then each
				// picked field not yet listed is appended. For example, picking a and b, with a
				// already listed, on a blank row removes that row and appends only b.
				DynamicObject clickedRow = getModel().getEntryRowEntity("entryentity", index);
				if (StringUtil.isEmpty(clickedRow.getString("field"))) {
					fields.remove(index);
				}
				for (Map<String, Object> map : nodes) {
					String field = D.s(map.get("id"));
					if (hasField(fields, field, "field")) {
						continue;
					}
					DynamicObject entry = fields.addNew();
					entry.set("field", field);
					entry.set("desc", map.get("text"));
				}
			}
			getView().updateView("entryentity");
		}
	}

	/**
	 * Scans the rows linearly and compares the given column with field; field must be non-null
	 * because equals is called on it.
	 */
	private static boolean hasField(DynamicObjectCollection entries, String field, String fieldColumn) {
		for (DynamicObject item : entries) {
			if (field.equals(item.getString(fieldColumn))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = getView().getControl("entryentity");
		entryGrid.addCellClickListener(this);
		// Clicks from the src and tar buttons reach click, and the grid's cell events reach
		// cellClick and cellDoubleClick.
		addClickListeners(new String[] { "src", "tar" });
	}

	private boolean isEditable() {
		return D.x(getView().getFormShowParameter().getCustomParam("editable"));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		// In view mode any finished operation just closes the form. In edit mode only a successful
		// returndata checks the title, source, target and at least one row, then returns data and
		// closes. Any exception raised here, validation included, is shown as a tip and the form
		// stays open.
		super.afterDoOperation(evt);
		try {
			if (!isEditable()) {
				getView().close();
				return;
			}
			if ("returndata".equals(evt.getOperateKey())) {
				if ((evt.getOperationResult() != null) && (evt.getOperationResult().isSuccess())) {
					EditorUtil.checkTitle(getModel());
					if (StringUtil.isEmpty(getModel().getDataEntity().getString("source"))) {
						throw new KDBizException(ResManager.loadKDString("请填写源对象变量。", "BillSplittingEditorFormPlugin_3",
								"isc-iscb-platform-formplugin", new Object[0]));
					}
					if (StringUtil.isEmpty(getModel().getDataEntity().getString("target"))) {
						throw new KDBizException(ResManager.loadKDString("请填写目标对象变量。", "BillSplittingEditorFormPlugin_4",
								"isc-iscb-platform-formplugin", new Object[0]));
					}
					if (getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").isEmpty()) {
						throw new KDBizException(ResManager.loadKDString("请选择分单字段。", "BillSplittingEditorFormPlugin_5",
								"isc-iscb-platform-formplugin", new Object[0]));
					}
					setReturnData();
					getView().close();
				}
			}
		} catch (Exception ex) {
			getView().showTipNotification(ex.getMessage());
		}
	}

	/**
	 * Writes back into the same custom parameter map the opener supplied, adding both variable
	 * descriptions, the rows as field/desc maps, and the shared entry key, then sends the map to
	 * the parent.
	 */
	private void setReturnData() {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		params.put("title", getModel().getValue("title"));
		params.put("source", getModel().getValue("source"));
		params.put("target", getModel().getValue("target"));
		params.put("source_desc", EditorUtil.getVar(this, D.s(getModel().getValue("source"))).getString("var_desc"));
		params.put("target_desc", EditorUtil.getVar(this, D.s(getModel().getValue("target"))).getString("var_desc"));

		List<Map<String, Object>> entryentity = new ArrayList<>();
		DynamicObjectCollection collection =
				getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		List<String> fields = new ArrayList();
		for (DynamicObject object : collection) {
			Map<String, Object> entry = new HashMap<>();
			String field = object.getString("field");
			entry.put("field", field);
			fields.add(field);
			entry.put("desc", object.getString("desc"));
			entryentity.add(entry);
		}
		params.put("entryentity", entryentity);

		// getEntryKey runs before returnDataToParent, so an invalid field list throws before
		// anything reaches the parent.
		params.put("entryKey", getEntryKey(fields));
		getView().returnDataToParent(params);
	}
	/**
	 * Every key must be exactly entry.field, and all keys must share the entry part, which is
	 * returned. For example, [items.qty, items.price] gives items, while [items.qty, lines.qty] or
	 * [qty] throws. An empty list returns null.
	 */
	public String getEntryKey(List<String> keys) {
		String commonPrefix = null;
		for (String key : keys) {
			String[] parts = key.split("\\.");
			if (parts.length != 2) {
				throw new KDBizException(
						ResManager.loadKDString("设置的分单字段只能是分录字段，且只支持分录标识.字段格式。", "BillSplittingEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
			}
			String prefix = parts[0];
			if (commonPrefix == null) {
				commonPrefix = prefix;
			} else if (!commonPrefix.equals(prefix)) {
				throw new KDBizException(ResManager.loadKDString("设置的分单字段只能来自同一个分录。", "BillSplittingEditorFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
			}
		}
		return commonPrefix;
	}

	@Override
	public void cellClick(CellClickEvent evt) {
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		try {
			if (!isEditable()) {
				return;
			}
			// A source variable is required because the picker's tree is built from its type
			// schema.
			String src = getModel().getDataEntity().getString("source");
			if (StringUtil.isEmpty(src)) {
				getView()
						.showTipNotification(ResManager.loadKDString("请选择源对象变量", "BillSplittingEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			DynamicObject var = EditorUtil.getVar(this, src);
			long metaId = var.getLong("var_type_id");
			String fieldKey = evt.getFieldKey();
			if ("field".equals(fieldKey)) {
				DynamicObjectCollection collection =
						getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
				// nodeids lists, comma-separated, the last dotted segment of each existing row's
				// field so the picker can mark them. For example, rows items.qty and items.price
				// give qty,price. A dotless field adds no segment, though a comma may still be
				// added for it.
				StringBuilder sb = new StringBuilder();
				for (DynamicObject object : collection) {
					String field = object.getString("field");
					int index = field.lastIndexOf(".");
					if (sb.length() > 0) {
						sb.append(",");
					}
					if (index > -1) {
						sb.append(field.substring(index + 1));
					}
				}

				Map<String, Object> param = new HashMap<>(3);
				String json = buildMetaJson(metaId);
				param.put("treenodes", json);
				param.put("ismulti", "1");
				param.put("$row", evt.getRow());
				param.put("nodeids", sb.toString());
				// The picker's result comes back to closedCallBack under action "field".
				FormOpener.showForm(this, "isc_sf_selectfield",
						ResManager.loadKDString("选择分录字段", "BillSplittingEditorFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]),
						param, "field");
			}
		} catch (Throwable ex) {
			// Throwable is caught so any failure while building the tree or opening the form is
			// shown as an error message rather than propagating.
			FormOpener.showErrorMessage(getView(), ex);
		}
	}

	private String buildMetaJson(long metaId) {
		// The picker's tree is a TreeModel rooted at the schema id, serialised to JSON with
		// fastjson.
		TreeModel treeModel = new TreeModel(metaId, "", 0);
		return JSON.toJSONString(treeModel);
	}

}
