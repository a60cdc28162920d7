package kd.isc.iscb.platform.core.solution;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * 云端解决方案在本地保存前的整理。
 */
public class SolutionResourceUtil {
	/**
	 * Keeps of the cloud's solution only what the local solution (isc_solution_center_m) holds: its fields
	 * and entries; entry rows lose the cloud's row ids, the local save gives them their own.
	 */
	public static void removeUnnecessaryFields(Map<String, Object> solution) {
		keep(EntityMetadataCache.getDataEntityType("isc_solution_center_m"), solution, false);
	}

	@SuppressWarnings("unchecked")
	private static void keep(DynamicObjectType type, Map<String, Object> map, boolean isRow) {
		map.keySet().removeIf(k -> isRow ? type.getProperty(k) == null : !"id".equals(k) && type.getProperty(k) == null);
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp && map.get(p.getName()) instanceof List) {
				for (Object row : (List<Object>) map.get(p.getName())) {
					keep(((EntryProp) p).getItemType(), (Map<String, Object>) row, true);
				}
			}
		}
	}
}
