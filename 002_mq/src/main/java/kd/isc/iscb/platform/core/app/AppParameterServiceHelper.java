package kd.isc.iscb.platform.core.app;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 集成平台的应用参数（应用 TV3/VDJ86RC、根组织），由宿主的参数服务保存。
 */
public class AppParameterServiceHelper {
	private static final String ISC_APP_ID = "TV3/VDJ86RC";

	public static Map<String, Object> getAllParameters() {
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam());
	}

	/** Saves the given parameters; the others keep their values. */
	public static void putAppParameters(Map<String, Object> params) {
		SystemParamServiceHelper.saveAppParameters(appParam(), params);
	}

	/** The platform's app (its parameters are kept under the root org). */
	public static AppParam appParam() {
		AppParam param = new AppParam();
		param.setAppId(ISC_APP_ID);
		param.setOrgId(OrgUnitServiceHelper.getRootOrgId());
		return param;
	}
}
