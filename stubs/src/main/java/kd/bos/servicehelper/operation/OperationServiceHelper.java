// Stand-in for the host (kd.bos): runs an operation on records without a form: the host's own
// ops (save, delete, enable/disable, submit/audit); any other op the entity does not have and fails.
// Records given as they are are saved as they are.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

public class OperationServiceHelper {
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
		OperationResult r = new OperationResult();
		try {
			if ("delete".equals(operationKey)) {
				Host.store().delete(entityNumber, List.of(pks));
			} else if (!List.of("save", "enable", "disable", "submit", "audit").contains(operationKey)) {
				throw new IllegalStateException("操作不存在：" + entityNumber + "." + operationKey);
			} else {
				String field = operationKey.endsWith("able") ? "enable" : "billstatus";
				String value = "enable".equals(operationKey) ? "1" : "disable".equals(operationKey) ? "0" : "submit".equals(operationKey) ? "B" : "C";
				for (Object pk : pks) {
					DynamicObject o = Host.store().loadSingle(entityNumber, pk);
					if (o == null) {
						throw new IllegalStateException("数据不存在：" + pk);
					}
					if (List.of("enable", "disable", "submit", "audit").contains(operationKey)) {
						o.set(field, value);
					}
					Host.store().save(o);
				}
			}
			r.getSuccessPkIds().addAll(List.of(pks));
			r.setSuccess(true);
		} catch (RuntimeException e) {
			r.setSuccess(false);
			r.setMessage(e.getMessage());
		}
		return r;
	}

	/** The same on records as they are: a save stores them, other ops run on their pks. */
	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objs, OperateOption option) {
		if (!"save".equals(operationKey)) {
			return executeOperate(operationKey, entityNumber, List.of(objs).stream().map(DynamicObject::getPkValue).toArray(), option);
		}
		OperationResult r = new OperationResult();
		Host.store().save(objs);
		List.of(objs).forEach(o -> r.getSuccessPkIds().add(o.getPkValue()));
		return r;
	}
}
