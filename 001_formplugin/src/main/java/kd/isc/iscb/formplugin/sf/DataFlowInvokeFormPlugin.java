/*
 * Drives the editor dialog for a service-flow node that invokes a data flow. Binding reads the
 * form's custom show parameters, fills the state-variable and data-flow combos from the service
 * flow's variables and resources, and rebuilds the "params" grid from the chosen trigger's
 * parameter fields, keeping saved values and expressions matched by parameter name. When editable
 * is false the form is put in view status and the service flow is reached through the released
 * record. Changing data_flow rebuilds the grid, clicks open script editors, the variable selector
 * or the trigger, and a successful btnok copies the model back into the custom params and returns
 * them to the parent.
 */
package kd.isc.iscb.formplugin.sf;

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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowHandler;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.DataFlowInvokeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.DataFlowInvokeApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;

public class DataFlowInvokeFormPlugin extends AbstractFormPlugin implements Const, ClickListener {
	
	private static Log logger = LogFactory.getLog(DataFlowInvokeFormPlugin.class);
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		try {
			innerBeforeBindData(e);
		} catch (Throwable ex) {
			logger.error("服务流程中数据流调用节点插件在beforeBindData发生了异常，原因：", ex);
			getView().showErrorNotification(ex.getMessage());
		}
	}

	/**
	 * Order matters: combo item lists are filled before data_flow and state_var are set at the
	 * end, so those values land on existing items.
	 */
	private void innerBeforeBindData(EventObject e) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		setTitle(params);
		IDataModel model = getModel();
		model.setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
		model.setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
		model.setValue("wait_for_premise", D.s(params.get("wait_for_premise")));

		// View mode: the saved values are first offered as single combo items rebuilt from their
		// stored combo value; the service flow is then loaded through the released record.
		if (D.x(params.get("editable")) == false) {
			getView().setStatus(OperationStatus.VIEW);
			prepareComboList("state_var", D.s(params.get("state_var")));
			prepareComboList("data_flow", D.s(params.get("data_flow")));
			
			long released_id = D.l(params.get("released_id"));
			// Only the release's "flow" field is loaded; it holds the id of the service flow that
			// owns the variables and resources.
			DynamicObject release = BusinessDataServiceHelper.loadSingle(released_id, "isc_service_flow_r", "flow");
			DynamicObject flow = BusinessDataServiceHelper.loadSingle(release.getLong("flow"), "isc_service_flow");
			prepareStateVarList(flow);
			Map<String, Long> triggers = prepareDataFlowComboList(flow);
			prepareDataFlowParamEntries(triggers, params);
		} else {
			// Edit mode: the "flow" parameter is the service flow id itself.
			long flow_id = D.l(params.get("flow"));
			DynamicObject flow = BusinessDataServiceHelper.loadSingle(flow_id, "isc_service_flow");
			prepareStateVarList(flow);
			Map<String, Long> triggers = prepareDataFlowComboList(flow);
			prepareDataFlowParamEntries(triggers, params);
		}
		
		model.setValue("data_flow", params.get("data_flow"));
		model.setValue("state_var", params.get("state_var"));
		
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		try {
			// Same guard as binding: failures are logged with the changed property's name and
			// shown, not rethrown.
			innerPropertyChanged(e);
		} catch (Throwable ex) {
			logger.error("服务流程中数据流调用节点插件在propertyChanged发生了异常。" + e.getProperty().getName() + "。原因：", ex);
			getView().showErrorNotification(ex.getMessage());
		}
	}

	/**
	 * Only a data_flow change rebuilds the grid, and the map passed holds no "params" list, so
	 * every rebuilt row starts with empty value and expression.
	 */
	private void innerPropertyChanged(PropertyChangedArgs e) {
		if ("data_flow".equals(e.getProperty().getName())) {
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			long flow_id = D.l(params.get("flow"));
			DynamicObject flow = BusinessDataServiceHelper.loadSingle(flow_id, "isc_service_flow");
			Map<String, Long> triggers = prepareDataFlowComboList(flow);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("data_flow", getModel().getValue("data_flow"));
			prepareDataFlowParamEntries(triggers, map);
		}
	}
	
	/**
	 * Nothing happens when the alias has no matching trigger; then the grid keeps its current
	 * rows.
	 */
	private void prepareDataFlowParamEntries(Map<String, Long> triggers, Map<String, Object> params) {
		String alias = DataFlowInvokeParser.getDataFlowAlias(params);
		Long dataFlowTriggerId = triggers.get(alias);
		if (dataFlowTriggerId != null) {
			// Saved rows are indexed by param_name; with duplicate names the later row wins.
			Map<String, Map<String, Object>> paramMap = new HashMap<String, Map<String,Object>>();
			List<Map<String, Object>> list = (List<Map<String, Object>>) params.get("params");
			if (list != null) {
				for (Map<String, Object> paramEntry : list) {
					paramMap.put((String) paramEntry.get("param_name"), paramEntry);
				}
			}
			
			DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("params");
			// Rows are rebuilt in the trigger's field order, so saved values for names the trigger
			// no longer declares are dropped. Example: saved a and b, trigger now declares b and
			// c, giving b with its old value and an empty c.
			entries.clear();
			for (IscApiParam.Field field : DataFlowHandler.getDataFlowParam(dataFlowTriggerId)) {
				DynamicObject entry = entries.addNew();
				entry.set("param_name", field.getName());
				entry.set("param_type", field.getDataType());
				entry.set("param_title", field.getTitle());
				Map<String, Object> item = paramMap.get(field.getName());
				if (item != null) {
					entry.set("param_value", item.get("param_value"));
					entry.set("param_expr", item.get("param_expr"));
				}
			}
			
			// The grid must be refreshed explicitly after editing the entry collection directly.
			getView().updateView("params");
		}
	}

	private void prepareComboList(String field, String value) {
		// A null saved value leaves the control's items untouched.
		if (value != null) {
			String varDesc = DataFlowInvokeParser.getDesc(value);
			String varName = DataFlowInvokeParser.getAlias(value);
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
			comboItem.setValue(value);
			List<ComboItem> list = D.asList(comboItem);
			
			((ComboEdit)getView().getControl(field)).setComboItems(list);
		}
	}
	
	/**
	 * Sets the data_flow combo as a side effect and returns alias to referenced trigger id for
	 * resources of category iscx_data_flow_trigger; with duplicate aliases the later id wins.
	 */
	private Map<String, Long> prepareDataFlowComboList(DynamicObject flow) {
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		List<ComboItem> resList = new ArrayList<ComboItem>(resources.size());
		Map<String, Long> triggers = new HashMap<String, Long>(resources.size());
		for (DynamicObject res : resources) {
			if ("iscx_data_flow_trigger".equals(res.get("res_category"))) {
				appendComboItemList(resList, res, "res_alias", "res_ref.name");
				triggers.put(res.getString("res_alias"), res.getLong("res_ref.id"));
			}
		}

		((ComboEdit)getView().getControl("data_flow")).setComboItems(resList);
		return triggers;
	}

	private void prepareStateVarList(DynamicObject flow) {
		DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
		List<ComboItem> varList = new ArrayList<ComboItem>(variables.size());
		for (DynamicObject var : variables) {
			// Only non-array variables whose type number is "variant" can hold the node's state.
			if ("variant".equals(var.get("var_type.number"))
					&& !D.x(var.get("is_array"))) {
				appendComboItemList(varList, var, "var_name", "var_desc");
			}
		}
		
		((ComboEdit)getView().getControl("state_var")).setComboItems(varList);
	}

	/**
	 * The item's value packs name and description through DataFlowInvokeParser.concatComboValue,
	 * which is the form the parser helpers later split back into alias and description.
	 */
	private String appendComboItemList(List<ComboItem> list, DynamicObject entry, String nameField, String descField) {
		String varDesc = entry.getString(descField);
		String varName = entry.getString(nameField);
		ComboItem comboItem = new ComboItem();
		comboItem.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
		comboItem.setValue(DataFlowInvokeParser.concatComboValue(varName, varDesc));
		list.add(comboItem);
		return varName;
	}

	private void setTitle(Map<String, Object> params) {
		String title = D.s(params.get("title"));
		// A null title leaves the model's title as it is.
		if (title != null) {
			getModel().setValue("title", title);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The two retry-script fields, the grid's param_expr cell and the view_data_flow vector
		// get click handling in click.
		addClickListeners(new String[] { "wait_for_premise", "wait_for_on_failed" });
		addClickListeners(new String[] { "param_expr" });
		addClickListeners(new String[] { "view_data_flow" });
	}
	
	private void collectTitle(Map<String, Object> params) {
		// A null title is not copied, so any title already in the params is kept.
		String title = D.s(getModel().getValue("title"));
		if (title != null) {
			params.put("title", title);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
			
		String action = evt.getActionId(); 
		// get_property is the action id used by EditorUtil.selectVariableProperty; the selector's
		// result names the field to fill.
		if ("get_property".equals(action)) {
			EditorUtil.setReturnDataAfterChosedVar(getModel(), evt);
		}
		
		if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)){
			ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Results are collected only after btnok has succeeded, so a failed validation keeps the
		// dialog open.
		if("btnok".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
			// The same custom-params map is updated in place and returned, so keys this method
			// does not write are passed back unchanged.
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			
			collectTitle(params);
			IDataModel model = getModel();
			params.put("state_var", model.getValue("state_var"));
			params.put("data_flow", model.getValue("data_flow"));
			params.put("save_state_on_success", model.getValue("save_state_on_success"));
			params.put("wait_for_on_failed", model.getValue("wait_for_on_failed"));
			params.put("wait_for_premise", model.getValue("wait_for_premise"));
			DynamicObjectCollection entries = model.getEntryEntity("params");
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(entries.size());
			for (DynamicObject item : entries) {
				Map<String, Object> map = new HashMap<String, Object>();
				String param_name = D.s(item.getString("param_name"));
				// Each row map uses the parameter name as its id as well.
				map.put("id", param_name);
				map.put("param_name", param_name);
				map.put("param_type", D.s(item.getString("param_type")));
				map.put("param_title", D.s(item.getString("param_title")));
				map.put("param_value", D.s(item.getString("param_value")));
				map.put("param_expr", D.s(item.getString("param_expr")));
				list.add(map);
			}
			params.put("params", list);

			getView().returnDataToParent(params);
			// Data is returned before closing so the parent's close callback receives it.
			getView().close();
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Object src = evt.getSource();
		// Editing actions are limited to editable mode, while view_data_flow works in both modes.
		boolean editable = D.x(getView().getFormShowParameter().getCustomParam("editable"));
		if (src instanceof TextEdit) {
			String key = ((TextEdit) src).getKey();
			if (editable) {
				if ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key)){
					ScriptTextUtil.openRetryScriptForm(getModel().getValue(key), this, key, key);
				}
				if ("param_expr".equals(key)) {
					EditorUtil.selectVariableProperty(this,key);
				}
			}
		}
		
		if (src instanceof Vector && "view_data_flow".equals(((Vector) src).getKey())) {
			String value = D.s(getModel().getValue("data_flow"));
			if (value != null) {
				String alias = DataFlowInvokeParser.getAlias(value);
				Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
				if(editable) {
					long flow_id = D.l(params.get("flow"));
					DynamicObject flow = BusinessDataServiceHelper.loadSingle(flow_id, "isc_service_flow");
					DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
					// Zero marks "no resource with this alias"; when several match, the last one
					// wins.
					long triggerId = 0;
					for (DynamicObject resource : resources) {
						if (alias.equals(resource.get("res_alias"))) {
							triggerId = resource.getLong("res_ref.id");
						}
					}
					if (triggerId != 0){
						FormOpener.showView(this, "iscx_data_flow_trigger", triggerId);
					} else {
						String message = ResManager.loadKDString(
								"服务流程未引用别名为（%s）的数据流资源。", "DataFlowInvokeFormPlugin_0",
								"isc-iscb-platform-formplugin");
						getView().showErrorNotification(String.format(message, alias));
					}
				}else{
					// In view mode the trigger id comes from the parsed runtime flow of the
					// process instance, taking the node whose id is the "id" parameter.
					long proc_inst_id = D.l(params.get("proc_inst_id"));
					DynamicObject proc = BusinessDataServiceHelper.loadSingle(proc_inst_id, "isc_sf_proc_inst", "flow_id");
					Flow flow = ServiceFlowParser.getFlow(proc.getLong("flow_id"));
					DataFlowInvokeApplication app = (DataFlowInvokeApplication)flow.getNode(D.s(params.get("id"))).getApplication();
					FormOpener.showView(this, "iscx_data_flow_trigger", app.getDataFlowTriggerId());
				}
			}
		}
	}

}
