// Stand-in for the host (kd.bos): the BOTP push: each source record gives a new target record
// holding the fields both entities have (no conversion rules).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;

public class ConvertServiceHelper {
	/** Pushes the source records to the target entity; the new target pks. */
	public static List<Object> push(String sourceEntity, String targetEntity, List<?> sourcePks) {
		MainEntityType target = Host.meta().entity(targetEntity);
		List<Object> pks = new ArrayList<>();
		for (Object pk : sourcePks) {
			DynamicObject src = Host.store().loadSingle(sourceEntity, pk);
			if (src == null) {
				throw new KDBizException("源单不存在：" + pk);
			}
			DynamicObject dest = new DynamicObject(target);
			for (IDataEntityProperty p : target.getProperties()) {
				if (!(p instanceof EntryProp) && src.getDataEntityType().getProperty(p.getName()) != null) {
					dest.set(p.getName(), src.get(p.getName()));
				}
			}
			Host.store().save(dest);
			pks.add(dest.getPkValue());
		}
		return pks;
	}
}
