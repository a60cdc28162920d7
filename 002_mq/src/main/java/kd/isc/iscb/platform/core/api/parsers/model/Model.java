package kd.isc.iscb.platform.core.api.parsers.model;

/**
 * 从接口描述文档解析出的一个接口操作。
 */
public interface Model {
}
