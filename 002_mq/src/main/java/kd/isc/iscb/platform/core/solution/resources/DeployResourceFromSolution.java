package kd.isc.iscb.platform.core.solution.resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * The resources of a local solution (isc_solution_center_m, by number) to deploy: a main resource row and
 * the reference rows it depends on. A resource's content (a .dts line) refers to other records through its
 * entity's basedata fields; each such record that the solution holds as a reference row is a dependency,
 * and so are the references of that one in turn. Rows are those of one loaded solution, so the same
 * reference is the same object whichever main resource needs it.
 */
public class DeployResourceFromSolution {
	private final DynamicObject solution;
	private final Map<String, DynamicObject> refs = new HashMap<>();

	public DeployResourceFromSolution(String solutionNumber) {
		solution = BusinessDataServiceHelper.loadSingle("isc_solution_center_m", new QFilter[] { new QFilter("number", "=", solutionNumber) });
		if (solution == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("解决方案%s不存在。", "DeployResourceFromSolution_0", "isc-iscb-platform-core"), solutionNumber));
		}
		for (DynamicObject ref : solution.getDynamicObjectCollection("ref_resources")) {
			refs.put(SolutionUtil.getFullKey(D.s(ref.get("ref_res_type_id")), ref.get("ref_res_pk")), ref);
		}
	}

	/** The main resource row with the entry id. */
	public DynamicObject loadMain(long mainEntryId) {
		for (DynamicObject main : solution.getDynamicObjectCollection("main_resources")) {
			if (D.l(main.getPkValue()) == mainEntryId) {
				return main;
			}
		}
		throw new IscBizException(String.format(ResManager.loadKDString("解决方案中没有主资源%s。", "DeployResourceFromSolution_1", "isc-iscb-platform-core"), mainEntryId));
	}

	/** The reference rows the main resource depends on, directly or through other references. */
	public List<DynamicObject> loadDependencies(long mainEntryId) {
		DynamicObject main = loadMain(mainEntryId);
		Set<DynamicObject> deps = new LinkedHashSet<>();
		collect(D.s(main.get("main_res_type_id")), main.getString("main_res_content_tag"), deps);
		return new ArrayList<>(deps);
	}

	@SuppressWarnings("unchecked")
	private void collect(String entity, String content, Set<DynamicObject> deps) {
		Object map = Json.toObject(content);
		if (map instanceof Map) {
			collect(EntityMetadataCache.getDataEntityType(entity), (Map<String, Object>) map, deps);
		}
	}

	@SuppressWarnings("unchecked")
	private void collect(DynamicObjectType type, Map<String, Object> values, Set<DynamicObject> deps) {
		for (IDataEntityProperty p : type.getProperties()) {
			Object v = values.get(p.getName());
			if (p instanceof EntryProp && v instanceof List) {
				for (Object row : (List<Object>) v) {
					collect(((EntryProp) p).getItemType(), (Map<String, Object>) row, deps);
				}
			} else if (p instanceof BasedataProp && v != null) {
				String baseEntity = ((BasedataProp) p).getBaseEntityId();
				DynamicObject ref = refs.get(SolutionUtil.getFullKey(baseEntity, v));
				if (ref != null && deps.add(ref)) {
					collect(baseEntity, ref.getString("ref_res_content_tag"), deps);
				}
			}
		}
	}
}
