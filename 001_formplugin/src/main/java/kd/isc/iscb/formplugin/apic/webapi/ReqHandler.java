/*
 * Fills a web API model's web_req_body entry collection from a sample request body, replacing any
 * existing rows. JSON-like data becomes a flat list of rows linked into a tree through id and pid.
 * Objects become STRUCT rows with children pointing to them, lists mark the row as an array and
 * take their type from the first element, and plain values store the sample along with a type
 * inferred from it. Form-data bodies instead produce one top-level row per form item, typed as
 * file or string.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.quick.FormItem;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.api.webapi.Util;

public class ReqHandler implements Const {

	public static DynamicObjectCollection initReqBody(String data, DynamicObject webApiModel) {
		Map<String, Object> dataMap = Util.getDataMap(data);
		return initReqBody(dataMap, webApiModel);
	}

	public static DynamicObjectCollection initReqBody(Map<String, Object> dataMap, DynamicObject webApiModel) {
		DynamicObjectCollection reqBodyParams = webApiModel.getDynamicObjectCollection("web_req_body");
		// Clearing first means the collection holds only rows derived from this body.
		reqBodyParams.clear();
		if (dataMap != null) {
			for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
				// A pid of 0 marks a top-level parameter.
				newReqBodyParamEntry(reqBodyParams, entry.getKey(), entry.getValue(), 0L);
			}
		}
		return reqBodyParams;
	}

	/**
	 * 递归构建传入参数实体类
	 *
	 * @param reqBody 传入参数collection
	 * @param key     参数名
	 * @param value   参数值
	 * @param pid     父id
	 */
	private static void newReqBodyParamEntry(DynamicObjectCollection reqBody, String key, Object value, long pid) {
		// The row is created before its value is inspected, so that a map value's children can use
		// this row's id as their pid.
		DynamicObject bodyParam = addNewReq(reqBody, key, pid);
		if (value instanceof List)
			handleListValueReq((List<Object>) value, reqBody, bodyParam);
		else if (value instanceof Map) {
			handleMapValueReq((Map<String, Object>) value, reqBody, bodyParam);
		} else
			handleBaseValueReq(value, bodyParam);
	}

	private static void handleBaseValueReq(Object value, DynamicObject bodyParam) {
		bodyParam.set("req_b_param_example", value);
		bodyParam.set("req_b_param_type", Util.getIscFieldTypeFromValue(value).getTypeName());
	}

	private static void handleMapValueReq(Map<String, Object> value, DynamicObjectCollection reqBodyParams, DynamicObject bodyParam) {
		bodyParam.set("req_b_param_type", IscFieldType.STRUCT.getTypeName());
		for (Map.Entry<String, Object> entry : value.entrySet()) {
			newReqBodyParamEntry(reqBodyParams, entry.getKey(), entry.getValue(),
					bodyParam.getLong("id"));
		}
	}

	/**
	 * Only the first element is examined. For a list of objects, its fields are added as children
	 * of this row: "items":[{"sku":"A"}] gives an array row "items" of type STRUCT with a child
	 * row "sku". An empty list sets the type to UNKNOWN.
	 */
	private static void handleListValueReq(List value, DynamicObjectCollection reqBodyParams, DynamicObject bodyParam) {
		bodyParam.set("req_b_param_is_array", true);
		if (!value.isEmpty()) {
			Object o = value.get(0);
			if (o instanceof Map) {
				Map<String, Object> valueMap = (Map<String, Object>) o;
				handleMapValueReq(valueMap, reqBodyParams, bodyParam);
			} else {
				bodyParam.set("req_b_param_type", Util.getIscFieldTypeFromValue(o).getTypeName());
			}
		} else {
			bodyParam.set("req_b_param_type", IscFieldType.UNKNOWN.getTypeName());
		}
	}

	/**
	 * 接口建模请求参数数据包
	 *
	 * @param reqBodyParams 请求参数数据
	 * @param key           Key
	 * @param parent        父Id
	 * @return 新增的参数行
	 */
	private static DynamicObject addNewReq(DynamicObjectCollection reqBodyParams, String key, long parent) {
		DynamicObject bodyParam = reqBodyParams.addNew();
		// Each row gets a freshly generated id here, which child rows then reference as their pid.
		bodyParam.set("id", IDService.get().genLongId());
		bodyParam.set("pid", parent);
		bodyParam.set("req_b_param_name", key);
		bodyParam.set("req_b_param_desc", key);
		bodyParam.set("req_b_param_required", false);
		return bodyParam;
	}

	public static Object initReqBody(HttpItem item, DynamicObject webModel) {
		// Form-data bodies are flat key/value items, so they skip the tree-building path.
		if (item.bodyIsFormData()) {
			DynamicObjectCollection reqBodyParams = webModel.getDynamicObjectCollection("web_req_body");
			reqBodyParams.clear();
			return initFormBody(item, reqBodyParams);
		} else {
			return initReqBody(item.getDataMap(), webModel);
		}
	}

	private static DynamicObjectCollection initFormBody(HttpItem item, DynamicObjectCollection reqBodyParams) {
		List<FormItem> formItemList = item.getFormItemList();
		for (FormItem formItem : formItemList) {
			DynamicObject bodyParam = reqBodyParams.addNew();
			bodyParam.set("id", IDService.get().genLongId());
			bodyParam.set("pid", 0L);
			bodyParam.set("req_b_param_name", formItem.getKey());
			bodyParam.set("req_b_param_desc", formItem.getKey());
			bodyParam.set("req_b_param_required", false);

			// File items keep their path as the example value; all other items are typed as
			// strings whatever their content.
			boolean isFile = formItem.isFile();
			if (isFile) {
				bodyParam.set("req_b_param_type", IscFieldType.IERP_FILE.getTypeName());
				bodyParam.set("req_b_param_example", formItem.getFilePath());
			} else {
				bodyParam.set("req_b_param_type", IscFieldType.STRING.getTypeName());
				bodyParam.set("req_b_param_example", formItem.getValue());
			}
		}

		return reqBodyParams;
	}

}
