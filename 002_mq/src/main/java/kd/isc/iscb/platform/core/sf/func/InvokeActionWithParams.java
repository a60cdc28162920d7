/*
 * Acts like $action, but first copies a fourth map argument into the operation's variables and
 * then calls InvokeAction.invoke.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * $action2(entity, operation, [id...], {参数})：带操作参数的 $action。
 */
public class InvokeActionWithParams implements NativeFunction {
	@Override
	public Object call(Object... args) {
		OperateOption option = OperateOption.create();
		// With no fourth argument, or one that is not a map, no variables are set. Each value is
		// stored as its String.valueOf text.
		if (args.length > 3 && args[3] instanceof Map) {
			((Map<?, ?>) args[3]).forEach((k, v) -> option.setVariableValue(k.toString(), String.valueOf(v)));
		}
		return InvokeAction.invoke(args, option);
	}
}
