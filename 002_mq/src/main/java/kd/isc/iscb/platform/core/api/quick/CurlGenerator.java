/*
 * Writes an HttpItem as a curl command: the method and URL, then each header as -H, then either
 * each form item as -F (files as @path) or the body as -d.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.Map;

/**
 * 把请求写成 curl 命令（每个选项一行，以 \ 续行），可由 new HttpItem(curl) 读回。
 */
public class CurlGenerator {
	public String generate(HttpItem item) {
		StringBuilder sb = new StringBuilder("curl -X ").append(item.getHttpMethod()).append(' ').append(quote(item.getUrlItem().getUrl()));
		for (Map.Entry<String, String> h : item.getHeaders().entrySet()) {
			sb.append(" \\\n  -H ").append(quote(h.getKey() + ": " + h.getValue()));
		}
		if (item.bodyIsFormData()) {
			for (FormItem f : item.getFormItemList()) {
				sb.append(" \\\n  -F ").append(quote(f.getKey() + "=" + (f.isFile() ? "@" + f.getFilePath() : f.getValue() == null ? "" : f.getValue())));
			}
		} else if (item.getBody() != null) {
			sb.append(" \\\n  -d ").append(quote(item.getBody()));
		}
		return sb.toString();
	}

	/**
	 * Wraps the text in single quotes and writes each ' as '\'', so a shell and HttpItem.tokens
	 * read back the exact text: it's becomes 'it'\''s'.
	 */
	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}
}
