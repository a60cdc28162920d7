/*
 * Decodes Base64 text with the MIME decoder, which skips line breaks, and reads the bytes as
 * UTF-8; null gives null.
 */
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 脚本编辑器传送文本所用的编码：UTF-8 字节的 Base64（编辑器以同样方式编码）。
 */
public class PseudoBase64 {
	public static String decode(String s) {
		return s == null ? null : new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
	}
}
