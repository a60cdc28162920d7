/*
 * Builds a pick list of variables that a connection configuration can reference, and returns the
 * chosen one to the calling form. On afterBindData it reads conn_type and $row from the show
 * parameters and collects session variables, flattened from a webRespBodyStr JSON when one is
 * given. It then adds connection variables, taken either from the connection type's parameter rows
 * or from the fields of the connection type's form, and fills the var_list entry grid. A
 * double-click on a row, or the select operation with exactly one row selected, returns var_name,
 * var_desc, var_type and the original $row to the parent and closes the view.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class ConnectionVarsFormPlugin extends AbstractFormPlugin implements CellClickListener {

	private static final String VAR_LIST = "var_list";

	private static final String VAR_NAME = "var_name";

	private static final String VAR_DESC = "var_desc";

	private static final String VAR_TYPE = "var_type";

	private static final String VAR_LABEL = "var_label";

	private static final String ROW = "row";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering this plugin as a cell click listener on var_list is what lets
		// cellDoubleClick fire for that grid.
		EntryGrid entryGrid = this.getView().getControl(VAR_LIST);
		entryGrid.addCellClickListener(this);
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		String connType = D.s(params.get("conn_type"));

		// The connection type decides which form is inspected, and that form id also selects
		// between the two connection-variable strategies in buildConntypeList.
		String formId = FactoryManager.getForm(connType);
		List<VarItem> varItems = this.getVarItemListByFormId(formId, connType);
		this.initVarEntries(varItems);

		// $row is stored in the model's row field so getSelectedRowData can echo it back, letting
		// the caller know which of its rows made the request.
		this.getModel().setValue(ROW, D.i(params.get("$row")));

		// Entries were written straight into the data entity, so the grid is refreshed explicitly.
		this.getView().updateView(VAR_LIST);
	}

	/**
	 * Fetches the client-side form metadata as JSON text and parses it into a map whose items list
	 * follows the control tree.
	 */
	private Map<String, Object> loadClientFormMeta(String formId) {
		MetadataService ms = ServiceFactory.getService(MetadataService.class);
		String formData = ms.loadClientFormMeta(formId);
		return (Map<String, Object>) Json.toObject(formData);
	}

	/**
	 * Flattens a parsed JSON object into dotted variable names. String leaves become string
	 * variables with a masked placeholder, nested objects recurse with the key and a dot appended,
	 * and numbers, booleans, lists and nulls are skipped. Example: {"token":"x","user":{"id":"7"}}
	 * with base "$session." yields $session.token and $session.user.id.
	 */
	public void buildRespList(Map<String, Object> resp, List<VarItem> list, String baseDomain) {
		for (Map.Entry<String, Object> entry : resp.entrySet()) {
			Object v = entry.getValue();
			if (v instanceof String) {
				list.add(new VarItem(baseDomain + entry.getKey(), "******", "string", null));
			} else if (v instanceof Map) {
				buildRespList((Map<String, Object>) v, list, baseDomain + entry.getKey() + ".");
			}
		}
	}

	private List<VarItem> getVarItemListByFormId(String formId, String conType) {

		List<VarItem> list = new ArrayList<>(10);

		// Session variables are added before connection variables, and this order is the display
		// order in the grid.
		this.buildSessionList(list);

		this.buildConntypeList(formId, conType, list);

		return list;
	}

	private void buildSessionList(List<VarItem> list) {
		// 第1步，会话变量
		String respStr = this.getView().getFormShowParameter().getCustomParam("webRespBodyStr");
		if (respStr != null) {
			this.buildRespList((Map<String, Object>) Json.toObject(respStr), list, "$session.");
		} else {
			// Without a sample response body the fields are unknown, so a single STRUCT entry for
			// $session is offered instead.
			list.add(new VarItem("$session", ResManager.loadKDString("会话信息", "ConnectionVarsFormPlugin_2",
					"isc-iscb-platform-formplugin", new Object[0]), "STRUCT", null));
		}
	}

	private void buildConntypeList(String formId, String conType, List<VarItem> list) {
		// 第2步，连接变量
		list.add(new VarItem("$connection",
				ResManager.loadKDString("连接配置对象", "ConnectionVarsFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]),
				"STRUCT", null));
		// For the common database link form, parameters come from the connection type record's
		// entry rows rather than from form controls.
		if ("isc_database_link_common".equals(formId)) {
			this.prepareList(conType, list);
		} else {
			// 第3步，连接表单
			FormRoot formRoot = FormMetadataCache.getRootControl(formId);
			List<Control> items = formRoot.getItems();
			Map<String, Object> clientFormMeta = this.loadClientFormMeta(formId);
			// Field types are resolved against the isc_database_link entity whatever form is
			// inspected, so every field key on that form must exist there as a property.
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("isc_database_link");
			this.parseItemRecursively(list, items, this.getChildMetas(clientFormMeta), mainEntityType);
		}
	}

	private void prepareList(String cnTypeNumber, List<VarItem> list) {
		// Looks up the connection type by number and adds one $connection.<params_number> variable
		// per parameter row, carrying its name, type and description.
		QFilter filter = new QFilter("number", "=", cnTypeNumber);
		DynamicObject cnType = BusinessDataServiceHelper.loadSingle("isc_connection_type", new QFilter[] { filter });
		DynamicObjectCollection parmList = cnType.getDynamicObjectCollection("entryentity");
		for (DynamicObject dynamicObject : parmList) {
			list.add(new VarItem("$connection." + dynamicObject.get("params_number"), D.s(dynamicObject.get("params_name")),
					D.s(dynamicObject.get("params_type")), D.s(dynamicObject.get("desc"))));
		}
	}

	private List<Map<String, Object>> getChildMetas(Map<String, Object> clientFormMeta) {
		// Returns the children of a client metadata node, or null when the node has no items list.
		Object object = clientFormMeta.get("items");
		if (object instanceof List)
			return (List<Map<String, Object>>) object;
		return null;
	}

	private void parseItemRecursively(List<VarItem> list, List<Control> items, List<Map<String, Object>> clientMetas, MainEntityType mainEntityType) {
		// Control i is paired with client metadata entry i, so both lists must hold the children
		// in the same order and count. Containers recurse into their own children, and only field
		// edits become variables.
		for (int i = 0; i < items.size(); i++) {
			Control item = items.get(i);
			Map<String, Object> meta = clientMetas.get(i);
			if (item instanceof Container) {
				Container container = (Container) item;
				List<Control> controls = container.getItems();
				this.parseItemRecursively(list, controls, this.getChildMetas(meta), mainEntityType);
			} else if (item instanceof FieldEdit) {
				this.innerAddItem(list, mainEntityType, (FieldEdit) item, meta);
			}
		}
	}

	private void innerAddItem(List<VarItem> list, MainEntityType mainEntityType, FieldEdit item, Map<String, Object> meta) {
		String key = item.getFieldKey();
		String type = this.getTypeName(mainEntityType, key);
		// Reference fields and the eas_tips field are left out of the variable list.
		if ("REF".equals(type) || "eas_tips".equals(key)) {
			return;
		}
		list.add(new VarItem("$connection." + key, this.getFieldDisplayName(meta, key), type, null));
	}

	private String getFieldDisplayName(Map<String, Object> clientMeta, String key) {
		// The metadata caption is used only when the node's id matches the field key; otherwise
		// the raw key is shown.
		if (key.equals(clientMeta.get("id"))) {
			return MultiLangUtil.getMultiLangValue(clientMeta.get("caption"));
		}

		return key;
	}

	private String getTypeName(MainEntityType mainEntityType, final String key) {
		// Turns the simple class name of the entity property's Java type into the platform's data
		// type name.
		return CommonUtil.formatDataType(mainEntityType.getProperty(key).getPropertyType().getSimpleName());
	}

	private void initVarEntries(List<VarItem> varList) {
		// Existing rows are deleted first so that binding again does not duplicate variables.
		this.getModel().deleteEntryData(VAR_LIST);
		DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(VAR_LIST);
		for (VarItem var : varList) {
			DynamicObject obj = entries.addNew();
			obj.set(VAR_NAME, var.getName());
			obj.set(VAR_DESC, var.getDesc());
			obj.set(VAR_TYPE, var.getType());
			obj.set(VAR_LABEL, var.getLabel());
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		// 获取当前行数据并返回至父页面
		Map<String, Object> data = this.getSelectedRowData(evt.getRow());
		this.getView().returnDataToParent(data);
		this.getView().close();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("select".equals(operateKey)) {
			EntryGrid entryGrid = this.getView().getControl(VAR_LIST);
			int[] selectedRows = entryGrid.getSelectRows();
			// With more than one row selected nothing is returned and the form stays open.
			if (selectedRows == null || selectedRows.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择数据。", "ConnectionVarsFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			} else if (selectedRows.length == 1) {
				Map<String, Object> selectedRowData = this.getSelectedRowData(selectedRows[0]);
				this.getView().returnDataToParent(selectedRowData);
				this.getView().close();
			}
		}
	}

	/**
	 * 获取选中行数据
	 *
	 * @param row 行号
	 * @return 行数据
	 */
	private Map<String, Object> getSelectedRowData(int row) {
		DynamicObject rowEntity = this.getModel().getEntryRowEntity(VAR_LIST, row);
		Map<String, Object> data = new HashMap<>(8);
		String varName = rowEntity.getString(VAR_NAME);
		String varDesc = rowEntity.getString(VAR_DESC);
		String varType = rowEntity.getString(VAR_TYPE);
		// $row comes from the model field set at bind time, not from the grid row, so the parent
		// receives the row it passed in.
		data.put("$row", this.getModel().getValue(ROW));
		data.put(VAR_NAME, varName);
		data.put(VAR_DESC, varDesc);
		data.put(VAR_TYPE, varType);
		return data;
	}
}
