/*
 * Runs a business operation from script. call uses default options, and invoke, which
 * InvokeActionWithParams also uses, does the work and returns success, message and successful ids.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * $action(entity, operation, [id...])：对业务对象执行操作，返回 {success, message, ids}。
 */
public class InvokeAction implements NativeFunction {
	@Override
	public Object call(Object... args) {
		return invoke(args, OperateOption.create());
	}

	static Object invoke(Object[] args, OperateOption option) {
		// The third argument may be one id or a list, so 5 becomes [5]. executeOperate takes the
		// operation before the entity, hence args[1] before args[0]. String.valueOf keeps a null
		// message out of Map.of, which rejects nulls.
		List<?> pks = args[2] instanceof List ? (List<?>) args[2] : List.of(args[2]);
		OperationResult r = OperationServiceHelper.executeOperate((String) args[1], (String) args[0], pks.toArray(), option);
		return Map.of("success", r.isSuccess(), "message", String.valueOf(r.getMessage()), "ids", r.getSuccessPkIds());
	}
}
