/*
 * Guards and drives a script debug session shared through ScriptDebugCache, which holds the one
 * debugging user id and the point where the script stopped. enableDebug claims the session. resume
 * continues the script, and stop_debug or the owner closing the form releases the session. The
 * stop is shown after binding and after every operation.
 */
package kd.isc.iscb.formplugin.tools;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;

/**
 * 脚本调试器 isc_script_debugger：一次只一位用户调试。显示脚本停下的行与变量；操作 resume 继续执行，
 * stop_debug 或关闭调试器结束调试。
 */
public class ScriptDebuggerFormPlugin extends AbstractFormPlugin {
	/** Makes the current user the debugging one, unless another user debugs now (then a message and false). */
	public static synchronized boolean enableDebug(AbstractFormPlugin form) {
		// Being static and synchronized, this check-then-set runs one caller at a time within the
		// JVM. The user who already holds the session may enable it again.
		String user = RequestContext.get().getUserId();
		String other = ScriptDebugCache.getDebugUserId();
		if (other != null && !other.equals(user)) {
			form.getView().showTipNotification(String.format("用户 %s 正在调试脚本，请稍后再试。", other));
			return false;
		}
		ScriptDebugCache.setDebugUserId(user);
		return true;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		showStop();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("resume".equals(e.getOperateKey())) {
			ScriptDebugCache.resume();
		} else if ("stop_debug".equals(e.getOperateKey())) {
			ScriptDebugCache.setDebugUserId(null);
		}
		showStop();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Only the owner's close releases the session, so another user closing a debugger leaves
		// it held.
		if (RequestContext.get().getUserId().equals(ScriptDebugCache.getDebugUserId())) {
			ScriptDebugCache.setDebugUserId(null);
		}
	}

	private void showStop() {
		Object stop = ScriptDebugCache.getStop();
		getView().showMessage(stop == null ? "调试中：脚本未停在断点" : "脚本停在断点：" + stop);
	}
}
