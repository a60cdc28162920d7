/*
 * Script function that pushes source bills into target bills through ConvertServiceHelper.push.
 * The arguments are cast unchecked, so a wrong type throws ClassCastException.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.List;

import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * IERP_BOTP(sourceEntity, targetEntity, [源单 id...])：单据下推，返回生成的目标单 id。
 */
public class BotpServiceInvoker implements NativeFunction {
	@Override
	public Object call(Object... args) {
		return ConvertServiceHelper.push((String) args[0], (String) args[1], (List<?>) args[2]);
	}
}
