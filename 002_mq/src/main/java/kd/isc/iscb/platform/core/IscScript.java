/*
 * Compiles integration script text into a Script through Script.compile and returns it.
 */
package kd.isc.iscb.platform.core;

import java.util.Map;

import kd.isc.iscb.util.script.Script;

/**
 * 以平台函数集编译集成脚本；ctx 为执行时绑定的名字。
 */
public class IscScript {
	public static Script compile(String script, Map<String, Object> ctx) {
		return Script.compile(script);
	}
}
