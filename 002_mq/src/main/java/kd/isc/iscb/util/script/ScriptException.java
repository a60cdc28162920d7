/*
 * Unchecked failure of a script's compile or run, with a message and cause.
 */
package kd.isc.iscb.util.script;

/**
 * 脚本编译或执行失败（语法错误、运行错误、超时），消息带行号。
 */
public class ScriptException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ScriptException(String message, Throwable cause) {
		super(message, cause);
	}
}
