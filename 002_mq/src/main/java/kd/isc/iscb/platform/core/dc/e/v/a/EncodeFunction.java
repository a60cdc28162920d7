/*
 * Turns the first argument's UTF-8 bytes into base64, url, hex, or an MD5 or SHA-256 digest in
 * hex, with base64 as the default type.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * encode(text[, type])：type 为 base64（缺省）、url、hex、md5、sha256；文本按 UTF-8。
 */
public class EncodeFunction implements NativeFunction {
	@Override
	public Object call(Object... args) {
		// When D.s gives null, the bytes are empty, so base64 and hex give "" and the digests are
		// those of empty input.
		byte[] b = D.s(args[0]) == null ? new byte[0] : args[0].toString().getBytes(StandardCharsets.UTF_8);
		String type = args.length > 1 && D.s(args[1]) != null ? args[1].toString().toLowerCase() : "base64";
		try {
			switch (type) {
			case "base64":
				return Base64.getEncoder().encodeToString(b);
			case "url":
				// URLEncoder writes a space as '+' and percent-escapes non-ASCII bytes, so "a b"
				// becomes "a+b".
				return URLEncoder.encode(new String(b, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
			case "hex":
				// Lowercase hex gives two characters per byte, for example "A" becomes "41".
				return HexFormat.of().formatHex(b);
			case "md5":
				// MD5 gives 16 bytes, so the result is 32 hex characters, and SHA-256 gives 64.
				return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
			case "sha256":
				return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
			default:
				// Types are checked after lowercasing, so any other name throws. The digest types
				// have no counterpart in decode.
				throw new IllegalArgumentException("不支持的编码类型：" + type);
			}
		} catch (java.security.NoSuchAlgorithmException e) {
			throw D.e(e);
		}
	}
}
