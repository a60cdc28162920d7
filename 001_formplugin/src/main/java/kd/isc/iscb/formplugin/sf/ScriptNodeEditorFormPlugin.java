/*
 * Runs the script-node editor dialog of a service flow. Before binding, it puts autocomplete data
 * into the form's custom params: a list of context variable names and a list of tip maps. For an
 * ordinary node these come from the flow's variables and its resources; for a loop block they come
 * from the block's inputs, outputs and loop variable, found in a cached flow definition, and then
 * from the resources. Clicking wait_for_premise or wait_for_on_failed opens a retry-script subform
 * while the form is editable, and the close callback writes the result back. handleScript requires
 * a title, copies the field values and the script into the same params map, returns that map to
 * the parent and closes the form.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.tools.AbstractScriptEditorFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Tips are maps with "title" and "text"; a metadata-schema variable instead gets "title", "group"
 * and "children".
 */
public class ScriptNodeEditorFormPlugin extends AbstractScriptEditorFormPlugin implements Const {

	private static final String EDITOR = "editor";

	@Override
	public void beforeBindData(EventObject e) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// These params are written before super.beforeBindData(e), so env, context_variables
		// and dynamic_tips are already there when the base class binds.
		params.put("env", "sf_script_node");
		// Tips are built only for an editable form, so a read-only form gets no context_variables
		// or dynamic_tips from this method.
		if (D.x(params.get("editable"))) {
			if (D.x(params.get("is_loop_block"))) {
				buildLoopBlockScriptTips(params);
			} else {
				Pair<List<String>, List<Map<String, Object>>> innervarPair = getInnerVars(
						D.l(params.get("flow")));
				params.put("context_variables", innervarPair.getA());
				params.put("dynamic_tips", innervarPair.getB());
			}
		}

		super.beforeBindData(e);

		// The editable flag is read again after the base class has bound, and it drives both the
		// view status and the editor control.
		boolean editable = D.x(params.get("editable"));
		if (!editable) {
			this.getView().setStatus(OperationStatus.VIEW);
		}
		this.getModel().setValue("title", params.get("title"));
		this.getModel().setValue("save_state_on_success", D.x(params.get("save_state_on_success")));
		this.getModel().setValue("wait_for_on_failed", D.s(params.get("wait_for_on_failed")));
		this.getModel().setValue("wait_for_premise", D.s(params.get("wait_for_premise")));
		getView().setEnable(editable, EDITOR);
	}

	/**
	 * Names and tips are appended in a fixed order: loop inputs, loop outputs, the loop variable,
	 * then the flow's resources. When the cache is empty, only the resource tips are produced.
	 */
	public void buildLoopBlockScriptTips(Map<String, Object> params) {
		List<String> innerVars = new ArrayList<>();
		List<Map<String, Object>> tips = new ArrayList<>();
		// 取父视图的父视图的页面ID
		String pageId = getView().getParentView().getParentView().getPageId();
		// The cached string is the flow definition stored under that page id and is parsed as JSON
		// below.
		String stringFromCache = Util.getDefineStringFromCache(pageId);
		if (!StringUtil.isEmpty(stringFromCache)) {
			Map<String, Object> map = (Map<String, Object>) Json.toObject(stringFromCache);
			Object id = params.get("loop_block_id");// 循环块ID
			// 根据ID在整个节数结构中找到这个循环快
			Map<String, Object> node = Util.findNode(map, id);
			// 循环块输入变量提示
			buildLoopInputTips(innerVars, tips, node);
			// 循环块输出变量提示
			buildLoopOutputTips(innerVars, tips, node);
			// 循环块变量提示
			buildLoopVarTips(innerVars, tips, node);
		}
		// 释放依赖资源变量提示
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(params.get("flow"), "isc_service_flow");
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		Pair<List<String>, List<Map<String, Object>>> resourcesPair = buildResourcesTips(resources);
		innerVars.addAll(resourcesPair.getA());
		tips.addAll(resourcesPair.getB());
		params.put("context_variables", innerVars);
		params.put("dynamic_tips", tips);

	}

	/**
	 * Adds at most one entry. inner_split_var wins, and loop_var is used only when inner_split_var
	 * is empty.
	 */
	public void buildLoopVarTips(List<String> innerVars, List<Map<String, Object>> tips, Map<String, Object> node) {
		String inner_split_var = D.s(node.get("inner_split_var"));
		if (!StringUtil.isEmpty(inner_split_var)) {
			innerVars.add(inner_split_var);
			Map<String, Object> tip = new HashMap<>();
			tip.put("title",
					inner_split_var + ResManager.loadKDString("// 循环块映射变量", "ScriptNodeEditorFormPlugin_7",
							"isc-iscb-platform-formplugin", new Object[0]));
			tip.put("text", inner_split_var);
			tips.add(tip);
		} else {
			String loop_var = D.s(node.get("loop_var"));
			if (!StringUtil.isEmpty(loop_var)) {
				innerVars.add(loop_var);
				Map<String, Object> tip = new HashMap<>();
				tip.put("title", loop_var + ResManager.loadKDString("// 循环块变量",
						"ScriptNodeEditorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
				tip.put("text", loop_var);
				tips.add(tip);
			}
		}
	}

	/**
	 * Output names are a comma-separated string, and empty segments are dropped: "a,,b" yields
	 * tips for a and b only.
	 */
	public void buildLoopOutputTips(List<String> innerVars, List<Map<String, Object>> tips, Map<String, Object> node) {
		String loop_block_output = D.s(node.get("output"));
		if (!StringUtil.isEmpty(loop_block_output)) {
			for (String s : loop_block_output.split(",")) {
				if (!StringUtil.isEmpty(s)) {
					innerVars.add(s);
					Map<String, Object> tip = new HashMap<>();
					tip.put("title",
							s + ResManager.loadKDString("// 循环块输出变量",
									"ScriptNodeEditorFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
					tip.put("text", s);
					tips.add(tip);
				}
			}
		}
	}

	/**
	 * Same parsing as the output tips, applied to the node's "input" string.
	 */
	public void buildLoopInputTips(List<String> innerVars, List<Map<String, Object>> tips, Map<String, Object> node) {
		String loop_block_input = D.s(node.get("input"));
		if (!StringUtil.isEmpty(loop_block_input)) {
			for (String s : loop_block_input.split(",")) {
				if (!StringUtil.isEmpty(s)) {
					innerVars.add(s);
					Map<String, Object> tip = new HashMap<>();
					tip.put("title",
							s + ResManager.loadKDString("// 循环块输入变量",
									"ScriptNodeEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
					tip.put("text", s);
					tips.add(tip);
				}
			}
		}
	}

	/**
	 * When the flow cannot be loaded, both lists are empty. Otherwise the flow variables come
	 * first, followed by the resources.
	 */
	private Pair<List<String>, List<Map<String, Object>>> getInnerVars(long flowid) {
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowid, "isc_service_flow");
		if (flow == null) {
			return new Pair<List<String>, List<Map<String, Object>>>(Collections.<String>emptyList(),
					Collections.<Map<String, Object>>emptyList());
		} else {
			Pair<List<String>, List<Map<String, Object>>> inputs = buildVarTips(flow);
			// 流程变量提示
			List<String> innerVars = new ArrayList<String>(inputs.getA());
			List<Map<String, Object>> tips = new ArrayList<Map<String, Object>>(inputs.getB());
			// 释放依赖资源变量提示
			DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
			Pair<List<String>, List<Map<String, Object>>> resourcesPair = buildResourcesTips(resources);
			innerVars.addAll(resourcesPair.getA());
			tips.addAll(resourcesPair.getB());
			return new Pair<List<String>, List<Map<String, Object>>>(innerVars, tips);
		}
	}

	/**
	 * Every variable adds its name to the names list. A variable of category isc_metadata_schema
	 * adds one group tip holding its properties; any other variable adds a flat tip titled "name
	 * // <mark>desc".
	 */
	private Pair<List<String>, List<Map<String, Object>>> buildVarTips(DynamicObject flow) {
		DynamicObjectCollection entries = flow.getDynamicObjectCollection("variables");
		List<String> innerVars = new ArrayList<String>(entries.size());
		List<Map<String, Object>> tips = new ArrayList<Map<String, Object>>(entries.size());

		for (DynamicObject entry : entries) {
			String field = entry.getString("var_name");
			String fieldDesc = entry.getString("var_desc");
			innerVars.add(field);
			String descMark = ResManager.loadKDString("流程变量 - ", "ScriptNodeEditorFormPlugin_0",
					"isc-iscb-platform-formplugin", new Object[0]);
			String titleDesc = field + " // " + descMark + fieldDesc;

			if (entry.getString("var_category").equals("isc_metadata_schema")) {
				buildMetaProp(tips, entry, field, titleDesc);
			} else {
				HashMap<String, Object> tip = new HashMap<>();
				tip.put("title", titleDesc);
				tip.put("text", field);
				tips.add(tip);
			}
		}

		return new Pair<List<String>, List<Map<String, Object>>>(innerVars, tips);
	}

	/**
	 * 释放依赖生成脚本提示
	 */
	public static Pair<List<String>, List<Map<String, Object>>> buildResourcesTips(
			DynamicObjectCollection resources) {

		// The alias is added to the names before the null check, so a resource without a
		// referenced record still counts as a context variable but gets no tip.
		List<String> innerVars = new ArrayList<String>(resources.size());
		List<Map<String, Object>> tips = new ArrayList<Map<String, Object>>(resources.size());
		String field;
		for (DynamicObject entry : resources) {
			field = entry.getString("res_alias");
			innerVars.add(field);
			DynamicObject basedata = entry.getDynamicObject("res_ref");
			if (basedata == null) {
				continue;
			}
			// Gives a description such as "Order sync（OS001）" built from the referenced record's
			// name and number.
			String fieldDesc = basedata.getString("name") + "（" + basedata.getString("number") + "）";
			String descMark = ResManager.loadKDString("依赖资源 - ", "ScriptNodeEditorFormPlugin_1",
					"isc-iscb-platform-formplugin", new Object[0]);
			String res_category = entry.getString("res_category");
			buildTipsByResource(tips, field, basedata, fieldDesc, descMark, res_category);
		}

		return new Pair<List<String>, List<Map<String, Object>>>(innerVars, tips);
	}

	/**
	 * Chooses the tip form by category. Functions, scripts, microservices, service flows and
	 * external APIs get a call template, a web API gets two call templates, and anything else gets
	 * a plain alias tip.
	 */
	private static void buildTipsByResource(List<Map<String, Object>> tips, String field, DynamicObject basedata,
			String fieldDesc, String descMark, String res_category) {
		Map<String, Object> tip;
		if (Arrays
				.asList("isc_custom_function", "isc_apic_script", "isc_apic_mservice", "isc_service_flow",
						"isc_apic_for_external_api")
				.contains(res_category)) {
			tip = buildResourceWithInput(res_category, basedata.getLong("id"), field, descMark + fieldDesc);
			tips.add(tip);
		} else if ("isc_apic_webapi".equalsIgnoreCase(res_category)) {
			buildWebapiTips(tips, field, basedata, fieldDesc, descMark, res_category);
		} else {
			tip = new HashMap<>();
			tip.put("title", field + " // " + descMark + fieldDesc);
			tip.put("text", field);
			tips.add(tip);
		}
	}

	private static void buildWebapiTips(List<Map<String, Object>> tips, String field, DynamicObject basedata,
			String fieldDesc, String descMark, String res_category) {
		Map<String, Object> tip;
		// The category string doubles as the entity name used to load the full web API record.
		DynamicObject webapi = BusinessDataServiceHelper.loadSingle(basedata.getLong("id"), res_category);
		String bodyDesc = buildWebapiBodyDesc(webapi);
		tip = new HashMap<>();
		// The first template passes only the body. The second also passes head and
		// queryParam.
		String fun1 = field + "(body); // (只需传入未设置参数值的参数) - body请求体 - " + bodyDesc + " - "
				+ descMark + fieldDesc;
		tip.put("title", fun1);
		tip.put("text", fun1);
		tips.add(tip);

		tip = new HashMap<>();
		String queryStringDesc = buildQueryStringDesc(webapi);
		String headDesc = buildHeadDesc(webapi);
		// Format arguments in order: alias, body JSON, header JSON, URL-parameter JSON, resource
		// mark, resource description.
		String fun2 = String
				.format(
						ResManager.loadKDString(
								"%1$s(body,head,queryParam); // (只需传入未设置参数值的参数) - body请求体 -"
										+ "%2$s  head请求头 -%3$s url参数 -  %4$s - %5$s %6$s",
								"ScriptNodeEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]),
						field, bodyDesc, headDesc, queryStringDesc, descMark, fieldDesc);
		tip.put("title", fun2);
		tip.put("text", fun2);
		tips.add(tip);
	}

	/**
	 * Lists only headers whose value is still empty, meaning the caller must supply them, as a
	 * JSON object of name to description. A repeated name keeps the last description.
	 */
	private static String buildHeadDesc(DynamicObject webapi) {
		DynamicObjectCollection headers = webapi.getDynamicObjectCollection("web_req_header");
		Map<String, Object> desc = new HashMap<>();
		for (DynamicObject object : headers) {
			if (StringUtil.isEmpty(object.getString("req_h_param_value"))) {
				desc.put(object.getString("req_h_param_name"), object.getString("req_h_param_desc"));
			}
		}
		return Json.toString(desc, true);
	}

	/**
	 * Same rule for URL parameters: only those without a preset value are listed.
	 */
	private static String buildQueryStringDesc(DynamicObject webapi) {
		DynamicObjectCollection urlParams = webapi.getDynamicObjectCollection("web_url_params");
		Map<String, Object> desc = new HashMap<>();
		for (DynamicObject object : urlParams) {
			if (StringUtil.isEmpty(object.getString("url_param_value"))) {
				desc.put(object.getString("url_param_name"), object.getString("url_param_desc"));
			}
		}
		return Json.toString(desc, true);
	}

	private static String buildWebapiBodyDesc(DynamicObject webapi) {
		DynamicObjectCollection web_req_body = webapi.getDynamicObjectCollection("web_req_body");
		Map<String, Object> desc = new HashMap<>();
		for (DynamicObject object : web_req_body) {
			// pid == 0 keeps top-level body parameters only, and of those only the ones without a
			// preset value.
			if (StringUtil.isEmpty(object.getString("req_b_param_value")) && object.getLong("pid") == 0) {
				desc.put(object.getString("req_b_param_name"), object.getString("req_b_param_desc"));
			}
		}
		return Json.toString(desc, true);
	}

	/**
	 * Builds "alias(args); // title". For scripts, microservices and external APIs, inputs whose
	 * names contain '.' are skipped. For custom functions, all function names are joined. A
	 * service flow gets empty parentheses.
	 */
	private static Map<String, Object> buildResourceWithInput(String res_category, long id, String field,
			String titleDesc) {
		StringBuilder sb = new StringBuilder();
		sb.append(field).append('(');

		if (Arrays.asList("isc_apic_script", "isc_apic_mservice", "isc_apic_for_external_api")
				.contains(res_category)) {
			DynamicObject object = BusinessDataServiceHelper.loadSingle(id, res_category);
			DynamicObjectCollection collection = object.getDynamicObjectCollection("inputs");
			// j counts the inputs actually written, so commas go only between kept names: inputs
			// a, b.c, d give "alias(a,d)".
			for (int j = 0, i = 0; i < collection.size(); i++) {
				String input_field = collection.get(i).getString("input_field");
				if (input_field.contains(".")) {
					continue;
				}
				if (j > 0) {
					sb.append(',');
				}
				sb.append(input_field);
				++j;
			}
		} else if (res_category.equalsIgnoreCase("isc_custom_function")) {
			DynamicObject object = BusinessDataServiceHelper.loadSingle(id, res_category);
			DynamicObjectCollection collection = object.getDynamicObjectCollection("function_entries");
			for (int i = 0; i < collection.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(collection.get(i).getString("function_name"));
			}
		}

		sb.append("); // ").append(titleDesc);
		Map<String, Object> tip = new HashMap<>();
		tip.put("title", sb.toString());
		tip.put("text", sb.toString());
		return tip;
	}

	/**
	 * The group key is the variable name plus '.', with one child per schema property. File-list,
	 * attachment and ENTRIES properties are skipped.
	 */
	private void buildMetaProp(List<Map<String, Object>> tips, DynamicObject entry, String field,
			String titleDesc) {
		Map<String, Object> childTip = new HashMap<>();
		childTip.put("title", titleDesc);
		childTip.put("group", field + '.');
		List<Map<String, Object>> childList = new ArrayList<>();
		childTip.put("children", childList);
		long id = entry.getLong("var_type_id");
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
		DynamicObjectCollection collection = meta.getDynamicObjectCollection("prop_entryentity");
		for (DynamicObject object : collection) {
			String propName = object.getString("prop_name");
			String data_schema = object.getString("data_schema");
			String data_type = object.getString("data_type");
			// 过滤呀文件和附件字段
			if ("$FILE_LIST".equalsIgnoreCase(propName) || "bd_attachment".equals(data_schema)
					|| "bos_attachment".equals(data_schema) || "ENTRIES".equals(data_type)) {
				continue;
			}
			buildProp(childList, object, propName);
		}
		tips.add(childTip);
	}

	private void buildProp(List<Map<String, Object>> childList, DynamicObject object, String propName) {
		Map<String, Object> each = new HashMap<>();
		// The child title reads "propName // label-type", for example "qty // Quantity-INT".
		String title = propName + " // " + object.getString("prop_label") + '-'
				+ object.getString("data_type");
		each.put("title", title);
		each.put("text", propName);
		childList.add(each);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These two fields open the retry-script subform through click below.
		this.addClickListeners("wait_for_premise", "wait_for_on_failed");
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		// Reacts only to the action ids that click passes when it opens the subform.
		if ("wait_for_premise".equals(action) || "wait_for_on_failed".equals(action)) {
			ScriptTextUtil.retryScriptFormCallBack(evt, this, this.getModel(), action);
		}
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Clicks are ignored on a read-only form, so the retry scripts cannot be edited there.
		boolean editable = D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
		if (editable && ("wait_for_premise".equals(key) || "wait_for_on_failed".equals(key))) {
			// The key is passed both as the field to edit and as the action id that closedCallBack
			// matches.
			ScriptTextUtil.openRetryScriptForm(this.getModel().getValue(key), this, key, key);
		}
	}

	@Override
	protected int getHeight() {
		return 400;
	}

	@Override
	protected int getWidth() {
		return 1050;
	}

	@Override
	protected void handleScript(String script) {
		// Stops with a tip, leaving the dialog open, when the title converts to null.
		if (D.s(getModel().getValue("title")) == null) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("请填写标题。", "ScriptNodeEditorFormPlugin_2",
									"isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		// The incoming custom params map is reused as the return payload, so the parent gets back
		// its original params plus the edited values.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		params.put("title", getModel().getValue("title"));
		params.put("save_state_on_success", getModel().getValue("save_state_on_success"));
		params.put("wait_for_on_failed", getModel().getValue("wait_for_on_failed"));
		params.put("wait_for_premise", getModel().getValue("wait_for_premise"));
		params.put("script", script);
		this.getView().returnDataToParent(params);
		this.getView().close();
	}

}
