package kd.isc.iscb.platform.core.trace;

/**
 * 调用来源：Front 为前台界面发起。
 */
public enum Caller {
	Front
}
