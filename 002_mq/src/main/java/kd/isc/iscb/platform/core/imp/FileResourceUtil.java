package kd.isc.iscb.platform.core.imp;

import kd.bos.entity.EntityMetadataCache;

/**
 * 资源文件的工具：实体的标题、资源主键。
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
}
