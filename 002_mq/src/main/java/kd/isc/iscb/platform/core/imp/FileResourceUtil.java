package kd.isc.iscb.platform.core.imp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 资源文件的工具：实体的标题、资源主键，按主键读出资源。
 */
public class FileResourceUtil {

	/** The entity's title as import records keep it: "display name(entity)". */
	public static String getEntityTitle(String entity) {
		return EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue() + "(" + entity + ")";
	}

	/** The pk of a resource from its text: a number for numeric pks, else the text. */
	public static Object parseResPK(String id, String entity) {
		return id != null && id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id;
	}

	/** The resource of the entity with the pk; a resource no longer there is refused, named by its number. */
	public static DynamicObject loadResource(String entity, String pk, Object number) {
		DynamicObject res = BusinessDataServiceHelper.loadSingle(parseResPK(pk, entity), entity);
		if (res == null) {
			throw new IscBizException(ResManager.loadKDString("资源 %s（%s）已不存在。", "FileResourceUtil_0", "isc-iscb-platform-core", number, entity));
		}
		return res;
	}
}
