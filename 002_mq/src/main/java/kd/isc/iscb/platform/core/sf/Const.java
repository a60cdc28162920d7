package kd.isc.iscb.platform.core.sf;

/**
 * 服务流程常量。
 */
public interface Const {
}
