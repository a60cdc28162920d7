package kd.isc.iscb.platform.core.solution;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 方案资源的工具：资源的全键与时间字段；解决方案的部署：部署单的主资源、引用资源行（T_ISCB_DTS_IMP_MRS2 / RRS2），部署历史。
 */
public class SolutionUtil {
	private static final String INSERT = "INSERT INTO %s (FID, FENTRYID, FSEQ, FOPERATION, FNAME, FNUMBER, FRES_TIME, FLOCAL_TIME, FSTATE, FCONTENT, FRES_PK, FTYPE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/** The modify time of the local copy of the resource; null when there is none. */
	public static Object getLocalTime(String entity, String pk) {
		DynamicObject local = BusinessDataServiceHelper.loadSingle(pk, entity);
		return local == null ? null : local.get("modifytime");
	}

	/** Saves the solution's main resource rows (main_res_*) as rows of the deploy bill; required: none is refused. */
	public static void saveMainContents(long billId, List<DynamicObject> entries, boolean required) {
		save(billId, entries, required, "main_res_", "T_ISCB_DTS_IMP_MRS2");
	}

	/** Saves the solution's reference rows (ref_res_*) as rows of the deploy bill; required: none is refused. */
	public static void saveRefContents(long billId, List<DynamicObject> entries, boolean required) {
		save(billId, entries, required, "ref_res_", "T_ISCB_DTS_IMP_RRS2");
	}

	private static void save(long billId, List<DynamicObject> entries, boolean required, String prefix, String table) {
		if (entries.isEmpty()) {
			if (required) {
				throw new IscBizException(ResManager.loadKDString("请至少选择一个主资源进行部署。", "SolutionUtil_0", "isc-iscb-platform-core"));
			}
			return;
		}
		List<Object[]> rows = new ArrayList<>(entries.size());
		for (DynamicObject entry : entries) {
			DynamicObject type = entry.getDynamicObject(prefix + "type");
			String entity = D.s(type.getPkValue());
			String pk = D.s(entry.get(prefix + "pk"));
			rows.add(new Object[] { billId, IDService.get().genLongId(), rows.size() + 1, "INSERT", entry.getString(prefix + "name"), entry.getString(prefix + "number"),
					D.t(entry.get(prefix + "time")), getLocalTime(entity, pk), "READY", entry.getString(prefix + "content_tag"), pk,
					type.getString("name") + "(" + type.getString("number") + ")" });
		}
		DB.executeBatch(DBRoute.of("ISCB"), String.format(INSERT, table), rows);
	}

	/** Records that the solution was deployed: its version, by whom, when (isc_solution_deploy_his). */
	public static void saveDeployHistory(DynamicObject solution) {
		DynamicObject his = BusinessDataServiceHelper.newDynamicObject("isc_solution_deploy_his");
		his.set("solution", solution.getPkValue());
		his.set("version", solution.get("version"));
		his.set("deployer", RequestContext.get().getCurrUserId());
		his.set("deploy_time", new Date());
		SaveServiceHelper.save(new DynamicObject[] { his });
	}

	/** The key of a resource: its entity and pk (a number and its text give the same key). */
	public static String getFullKey(String entity, Object pk) {
		return entity + "#" + D.s(pk);
	}

	/** The field that holds when a resource of the entity was last changed. */
	public static String getTimeField(String entity) {
		return "modifytime";
	}
}
