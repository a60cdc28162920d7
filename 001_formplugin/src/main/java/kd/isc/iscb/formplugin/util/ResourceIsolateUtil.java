/*
 * Limits lists and new records to a source application. A source_app value in the page's custom
 * parameters filters the list to that value, and setSourceApp writes it onto new records. Without
 * that value, the show_other_app and source_app parameters of a fixed application at the root
 * organisation decide the filter. generateFilter returns null when there is no limit, and
 * setListFilter then leaves the list's filters unchanged.
 */
package kd.isc.iscb.formplugin.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 云代码隔离工具类
 * <p>
 * 记录来源应用
 */
public class ResourceIsolateUtil {

	private static final String SOURCE_APP = "source_app";
	private static final String SHOW_OTHER_APP = "show_other_app";

	/**
	 * 向列表追加来源应用过滤条件
	 *
	 * @param e            setFilterEvent
	 * @param customParams 列表页面参数
	 */
	public static void setListFilter(SetFilterEvent e, Map<String, Object> customParams) {
		List<QFilter> filters = e.getCustomQFilters();

		QFilter filter = generateFilter(customParams);
		if (filter != null) {
			filters.add(filter);
			e.setCustomQFilters(filters);
		}
	}

	/**
	 * 生成来源应用过滤条件
	 *
	 * @param customParams 列表页面参数
	 * @return 来源应用过滤条件，不限制时为 null
	 */
	public static QFilter generateFilter(Map<String, Object> customParams) {
		String source_app = D.s(customParams.get(SOURCE_APP));
		if (source_app != null) {
			return new QFilter(SOURCE_APP, "=", source_app);
		}
		AppParam appParam = new AppParam();
		appParam.setAppId("TV3/VDJ86RC");
		appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
		return generateIscFilter(appParam);
	}

	private static QFilter generateIscFilter(AppParam appParam) {
		// When showing other apps is off, only records whose source_app is a single space are
		// listed.
		boolean showOtherApp = D.x(SystemParamServiceHelper.loadAppParameterFromCache(appParam, SHOW_OTHER_APP));
		// 如果返回显示其他应用，则看是否有白名单应用
		if (showOtherApp) {
			String sourceApp = D.s(SystemParamServiceHelper.loadAppParameterFromCache(appParam, SOURCE_APP));
			// A value of * removes the filter entirely; otherwise a comma-separated value such as
			// "a,b" yields source_app = ' ' or source_app in (a, b).
			if ("*".equals(sourceApp)) {
				return null;
			}
			List<String> appList = Arrays.asList(StringUtil.split(sourceApp, ','));

			return new QFilter(SOURCE_APP, "=", " ").or(SOURCE_APP, "in", appList);
		}
		return new QFilter(SOURCE_APP, "=", " ");
	}

	public static void setSourceApp(IFormView view, IDataModel model) {
		// Only records whose primary key value reads as 0 through D.l get the value, so records
		// that already have a key keep their source app.
		if (D.l(model.getDataEntity().getPkValue()) == 0) {
			Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
			String source_app = D.s(customParams.get(SOURCE_APP));
			if (source_app != null) {
				model.setValue(SOURCE_APP, source_app);
			}
		}
	}
}
