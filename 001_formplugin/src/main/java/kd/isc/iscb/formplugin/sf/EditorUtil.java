/*
 * Static helpers shared by service-flow node editors. Most resolve the editor's service flow
 * through getFlow, using released_id when editable is false and the "flow" parameter otherwise,
 * then scan its variables or resources for an alias. Variable and resource lookups throw
 * IscBizException when nothing matches, except getDescByAlias, which returns an empty string. The
 * rest fill combos, open view and selector forms, check the title and apply the variable
 * selector's result.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class EditorUtil implements Const {

	/**
	 * Field names of the service flow's "resources" entries.
	 */
	public static final String RES_ALIAS = "res_alias";
	public static final String RES_REF_NAME = "res_ref.name";
	public static final String RES_CATEGORY = "res_category";
	public static final String RES_REF = "res_ref";
	
	/**
	 * Returns the var_category of the first variable whose var_name equals the alias; the flow is
	 * reloaded on each call.
	 */
	public static String getVarType(String alias, AbstractFormPlugin form) {
		DynamicObject flow = EditorUtil.getFlow(form);
		DynamicObjectCollection collection = flow.getDynamicObjectCollection("variables");
		for (DynamicObject object : collection) {
			if (object.get("var_name").equals(alias)) {
				return object.getString("var_category");
			}
		}
		throw new IscBizException(String.format(ResManager.loadKDString("变量列表中找不到别名是%s的变量,可能是更改过变量的别名导致，请重新选择变量", "EditorUtil_5", "isc-iscb-platform-formplugin"),alias));
	}
	
	public static DynamicObject getVar(AbstractFormPlugin form, String alias) {
		DynamicObject flow = EditorUtil.getFlow(form);
		DynamicObjectCollection collection = flow.getDynamicObjectCollection("variables");
		for (DynamicObject object : collection) {
			if (object.get("var_name").equals(alias)) {
				return object;
			}
		}
		throw new IscBizException(String.format(ResManager.loadKDString("变量列表中找不到别名是%s的变量,可能是更改过变量的别名导致，请重新选择变量", "EditorUtil_5", "isc-iscb-platform-formplugin"),alias));
	}
	
	/**
	 * Non-editable editors only have a released id, which is parsed into a runtime flow to recover
	 * the service flow id before loading it.
	 */
	public static DynamicObject getFlow(AbstractFormPlugin form) {
		Map<String, Object> params = form.getView().getFormShowParameter().getCustomParams();
		boolean editable = D.x(params.get("editable"));
		if (!editable) {
			long releasedId = D.l(params.get("released_id"));
			long id = ServiceFlowParser.getServiceFlowId(ServiceFlowParser.getFlow(releasedId));
			return BusinessDataServiceHelper.loadSingle(id, "isc_service_flow");
		}
		Object flowId = form.getView().getFormShowParameter().getCustomParam("flow");
		return BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
	}

	/**
	 * The category is read through D.s, so the caller's entity type must be non-null.
	 */
	public static boolean resIsEntityType(String entityType, DynamicObject resource) {
		return entityType.equals(D.s(resource.get(RES_CATEGORY)));
	}

	/**
	 * Each item's value is the resource alias and its caption is built from the referenced
	 * object's name and the alias.
	 */
	public static List<ComboItem> getComboItems(AbstractFormPlugin form, String entityType) {
		DynamicObject flow = EditorUtil.getFlow(form);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");

		List<ComboItem> items = new ArrayList<ComboItem>(resources.size());
		for (DynamicObject resource : resources) {
			if (resIsEntityType(entityType, resource)) {
				
				String resAlias = D.s(resource.get(RES_ALIAS));
				String resName = D.s(resource.get(RES_REF_NAME));
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(Util.getVarOrResName(resName, resAlias)));
				item.setValue(resAlias);
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * Unlike the other alias lookups, a missing alias yields "" instead of an exception.
	 */
	public static String getDescByAlias(AbstractFormPlugin form, String alias) {
		DynamicObject flow = EditorUtil.getFlow(form);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject resource : resources) {
			String resAlias = resource.getString(RES_ALIAS);
			if (resAlias.equals(alias)) {
				return D.s(resource.get(RES_REF_NAME));
			}
		}
		return "";
	}

	/**
	 * Returns the primary key of the object referenced by the first resource with that alias.
	 */
	public static long getIdByAlias(AbstractFormPlugin form, String alias) {
		DynamicObject flow = EditorUtil.getFlow(form);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject resource : resources) {
			String resAlias = resource.getString(RES_ALIAS);
			if (resAlias.equals(alias)) {
				return resource.getDynamicObject(RES_REF).getLong("id");
			}
		}
		throw new IscBizException(String.format(ResManager.loadKDString("资源中不存在别名为%s的资源", "EditorUtil_4", "isc-iscb-platform-formplugin"),alias));
	}

	/**
	 * Returns the entity type name of the referenced object. getCategoryByAlias below returns
	 * res_category instead.
	 */
	public static String getTypeByAlias(AbstractFormPlugin form, String alias) {
		DynamicObject flow = EditorUtil.getFlow(form);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject resource : resources) {
			String resAlias = resource.getString(RES_ALIAS);
			if (resAlias.equals(alias)) {
				return resource.getDynamicObject(RES_REF).getDataEntityType().getName();
			}
		}
		throw new IscBizException(String.format(ResManager.loadKDString("资源中不存在别名为%s的资源", "EditorUtil_4", "isc-iscb-platform-formplugin"),alias));
	}

	/**
	 * Opens the bill modally in view status with view tracing left enabled; closeCallBack decides
	 * what happens when it closes.
	 */
	public static void showView(AbstractFormPlugin form, String entityName, long id, CloseCallBack closeCallBack) {
		BillShowParameter param = new BillShowParameter();
		param.setFormId(entityName);
		param.setPkId(id);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setStatus(OperationStatus.VIEW);
		param.setCloseCallBack(closeCallBack);
		param.setCustomParam("disable_view_trace", Boolean.FALSE);
		form.getView().showForm(param);
	}

	/**
	 * The combo gets one item built from the custom params named by key and description, so only
	 * the saved value can be chosen.
	 */
	public static void setInstCombo(AbstractFormPlugin form, String key, String description) {
		String var = form.getView().getFormShowParameter().getCustomParam(key);
		String desc = form.getView().getFormShowParameter().getCustomParam(description);
		ComboEdit combo = form.getView().getControl(key);
		ComboItem item = new ComboItem();
		item.setCaption(new LocaleString(Util.getVarOrResName(desc, var)));
		item.setValue(var);
		combo.setComboItems(Collections.singletonList(item));
	}

	public static DynamicObject getObjByAlias(AbstractFormPlugin form, String entityName, String alias) {
		// Throws through getIdByAlias when the alias is not in the resources.
		long id = EditorUtil.getIdByAlias(form, alias);
		return BusinessDataServiceHelper.loadSingle(id, entityName);
	}

	public static String getCategoryByAlias(AbstractFormPlugin form, String alias) {
		DynamicObject flow = EditorUtil.getFlow(form);
		DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
		for (DynamicObject resource : resources) {
			String resAlias = resource.getString(RES_ALIAS);
			if (resAlias.equals(alias)) {
				return resource.getString(RES_CATEGORY);
			}
		}
		throw new IscBizException(String.format(ResManager.loadKDString("资源中不存在别名为%s的资源", "EditorUtil_4", "isc-iscb-platform-formplugin"),alias));
	}

	@SuppressWarnings("unchecked")
	public static void setReturnDataAfterChosedVar(IDataModel model, ClosedCallBackEvent evt) {
		Object returnData = evt.getReturnData();
		if (returnData == null) {
			return;
		}
		String key = D.s(((Map<String, Object>) returnData).get("key"));
		String value = D.s(((Map<String, Object>) returnData).get("full_number"));
		model.setValue(key, value);
	}

	public static void selectVariableProperty(AbstractFormPlugin form,String fieldKey) {
		// The field key travels to the selector so it can come back with the result under action
		// id get_property.
		Map<String, Object> param = new HashMap<>();
		param.put("flow", form.getView().getFormShowParameter().getCustomParam("flow"));
		param.put("key", fieldKey);
		FormOpener.showForm(form, "isc_sf_var_selector",ResManager.loadKDString("选择变量", "EditorUtil_2", "isc-iscb-platform-formplugin"), param,"get_property");
		
	}

	public static void checkTitle(IDataModel model) {
		// Empty or null titles fail the operation with a business exception.
		if (StringUtil.isEmpty(D.s(model.getValue("title")))) {
			throw new KDBizException(ResManager.loadKDString("请填写标题。", "EditorUtil_3", "isc-iscb-platform-formplugin"));
		}
	}

	/**
	 * 根据基础数据分类category获取动态基础数据对象
	 */
	public static DynamicObject getDynamicType(String category, String type) {

		// Simple value types are found by lowercase number in the isc_type_simple_value entity;
		// for any other category, type is used as the primary key when loading the category
		// entity's head.
		if ("isc_type_simple_value".equals(category)) {
			QFilter qFilter = new QFilter("number", "=", type.toLowerCase());
			return BusinessDataServiceHelper.loadSingle(category, "id", new QFilter[] { qFilter }) ;
		}
		return BusinessDataServiceHelper.loadHead(type, EntityMetadataCache.getDataEntityType(category));
		
	}
}
