package kd.isc.iscb.platform.core.api.webapi;

/**
 * WebAPI 界面与其工具类共用的常量（现无常量）。
 */
public interface Const {
}
