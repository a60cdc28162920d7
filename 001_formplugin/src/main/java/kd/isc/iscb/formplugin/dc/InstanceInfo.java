/*
 * A script function that ignores its arguments and returns, in a fixed key order, facts about the
 * running JVM: host name, process id, start time, Java version, processor count, and maximum and
 * free memory in bytes.
 */
package kd.isc.iscb.formplugin.dc;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 InstanceInfo()：本实例（节点）的主机、进程、启动时间、处理器与内存。
 */
public class InstanceInfo implements NativeFunction {
	@Override
	public Object call(Object... args) {
		Map<String, Object> info = new LinkedHashMap<>();
		try {
			info.put("host", InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
			// A host name that can't be resolved falls back to "localhost" instead of failing the
			// call.
			info.put("host", "localhost");
		}
		info.put("pid", ProcessHandle.current().pid());
		info.put("start_time", new Date(ManagementFactory.getRuntimeMXBean().getStartTime()));
		info.put("java", System.getProperty("java.version"));
		info.put("processors", Runtime.getRuntime().availableProcessors());
		info.put("max_memory", Runtime.getRuntime().maxMemory());
		info.put("free_memory", Runtime.getRuntime().freeMemory());
		return info;
	}
}
