/*
 * Renders a throwable's full stack trace, causes included, as text for error messages.
 */
package kd.isc.iscb.formplugin.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常的堆栈文本。
 */
public class ShowStackTraceUtil {
	public static String getErrorMsg(Throwable e) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
