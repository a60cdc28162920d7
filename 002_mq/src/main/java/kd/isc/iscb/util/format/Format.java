package kd.isc.iscb.util.format;

import java.util.Map;

/**
 * 文本模板：#{name} 处填入变量的值（name 可为 a.b 形式的路径）。
 */
public class Format {
	/**
	 * The template with each #{name} replaced by the value of name in vars ("" when it has none);
	 * null for null. Throws on a "#{" without its "}" and on an empty name.
	 */
	public static String parse(String template, Map<String, Object> vars) {
		if (template == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (int i = template.indexOf("#{"); i >= 0; i = template.indexOf("#{", from)) {
			int end = template.indexOf('}', i);
			if (end < 0) {
				throw new IllegalArgumentException("模板在第 " + (i + 1) + " 个字符处的 #{ 缺少 }：" + template);
			}
			String name = template.substring(i + 2, end).trim();
			if (name.isEmpty()) {
				throw new IllegalArgumentException("模板在第 " + (i + 1) + " 个字符处的变量名为空：" + template);
			}
			Object v = value(vars, name);
			sb.append(template, from, i).append(v == null ? "" : v);
			from = end + 1;
		}
		return sb.append(template.substring(from)).toString();
	}

	private static Object value(Map<String, Object> vars, String name) {
		Object v = vars;
		for (String part : name.split("\\.")) {
			v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
		}
		return v;
	}
}
