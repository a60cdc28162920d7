package kd.isc.iscb.util.script.core;

/**
 * 供脚本调用的平台函数：参数与返回值都是普通 Java 值（Map、List、数字、文本）。
 */
public interface NativeFunction {
	Object call(Object... args);
}
