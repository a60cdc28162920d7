// Stand-in for the host (kd.bos): a logger.
package kd.bos.logging;

public interface Log {
	void info(String msg);

	void warn(String msg, Throwable e);

	void warn(String msg);

	void error(String msg, Throwable e);
}
