// Stand-in for the host (kd.bos): loggers that write warnings and errors to stderr, and info when the setting log.info is true.
package kd.bos.logging;

import kd.bos.host.Host;

public class LogFactory {
	public static Log getLog(Class<?> owner) {
		return new Log() {
			@Override
			public void info(String msg) {
				if ("true".equals(Host.setting("log.info", "false"))) {
					System.err.println("INFO " + owner.getSimpleName() + ": " + msg);
				}
			}

			@Override
			public void warn(String msg, Throwable e) {
				System.err.println("WARN " + owner.getSimpleName() + ": " + msg + (e == null ? "" : " " + e));
			}

			@Override
			public void warn(String msg) {
				warn(msg, null);
			}

			@Override
			public void error(String msg, Throwable e) {
				System.err.println("ERROR " + owner.getSimpleName() + ": " + msg + (e == null ? "" : " " + e));
			}
		};
	}
}
