package kd.isc.iscb.platform.core.imp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 资源文件与导入单据的公共方法。
 */
public class FileResourceUtil {
	/**
	 * The entity's title as the import bills keep it (res_type): its object type's name and number,
	 * "name(number)" (the entity alone when it has no object type).
	 */
	public static String getEntityTitle(String entity) {
		DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache(entity, "bos_objecttype");
		return type == null ? entity : type.getString("name") + "(" + entity + ")";
	}
}
