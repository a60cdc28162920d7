package kd.isc.iscb.platform.core.util;

import java.util.Locale;
import java.util.Map;

/**
 * 多语言文本：按当前语言取值。
 */
public class MultiLangUtil {
	/** A text, or of a map of locale to text the current locale's (else zh_CN's, else any). */
	public static String getMultiLangValue(Object caption) {
		if (!(caption instanceof Map)) {
			return caption == null ? null : caption.toString();
		}
		Map<?, ?> texts = (Map<?, ?>) caption;
		Object v = texts.get(Locale.getDefault().toString());
		if (v == null) {
			v = texts.get("zh_CN");
		}
		if (v == null && !texts.isEmpty()) {
			v = texts.values().iterator().next();
		}
		return v == null ? null : v.toString();
	}
}
