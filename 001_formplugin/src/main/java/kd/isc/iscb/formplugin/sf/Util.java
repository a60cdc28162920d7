package kd.isc.iscb.formplugin.sf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.PageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 服务流程设计器的公共方法。设计器（表单 isc_service_flow_editor，不在本工程中）把正在编辑的定义
 * {"nodes": [{"id", …, "nodes": [子节点…]}]} 以文本放在其页面缓存的 flow_define 下。
 */
public class Util {
	private static final String DEFINE = "flow_define";

	/** The caption of a variable or resource: "desc(name)", or the name alone without a description. */
	public static String getVarOrResName(String desc, String name) {
		return StringUtil.isEmpty(desc) ? name : desc + "(" + name + ")";
	}

	/** Opens the designer on the released flow, read only, in a tab (with the instance, when one is given). */
	public static void openFlowDiagram(AbstractFormPlugin form, long releasedId, Object procInstId) {
		Map<String, Object> params = new HashMap<>();
		params.put("released_id", releasedId);
		params.put("editable", Boolean.FALSE);
		if (procInstId != null) {
			params.put("proc_inst_id", procInstId);
		}
		DynamicObject release = BusinessDataServiceHelper.loadSingle(releasedId, "isc_service_flow_r");
		FormOpener.showTabForm(form, "isc_service_flow_editor", release == null ? null : release.getString("name"), params, null);
	}

	/** The definition the designer on the page is editing, or null. */
	public static String getDefineStringFromCache(String pageId) {
		return new PageCache(pageId).get(DEFINE);
	}

	/** The node with the id, searched through the nodes and their children; null if none. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> findNode(Map<String, Object> define, Object id) {
		for (Map<String, Object> node : (List<Map<String, Object>>) define.getOrDefault("nodes", List.of())) {
			Map<String, Object> found = String.valueOf(id).equals(String.valueOf(node.get("id"))) ? node : findNode(node, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
