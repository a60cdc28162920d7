/*
 * Reverses encode for base64, url and hex, and reads the bytes as UTF-8 text.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * decode(text[, type])：encode 的逆，type 为 base64（缺省）、url、hex；结果按 UTF-8。
 */
public class DecodeFunction implements NativeFunction {
	@Override
	public Object call(Object... args) {
		String s = D.s(args[0]) == null ? "" : args[0].toString();
		// The type is lowercased, so "HEX" picks hex, and a missing type means base64.
		String type = args.length > 1 && D.s(args[1]) != null ? args[1].toString().toLowerCase() : "base64";
		switch (type) {
		case "base64":
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet
			// instead of failing on them.
			return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
		case "url":
			// A '+' comes back as a space, which matches what encode's url type writes.
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		case "hex":
			// Hex text must have an even length, or parseHex throws.
			return new String(HexFormat.of().parseHex(s), StandardCharsets.UTF_8);
		default:
			throw new IllegalArgumentException("不支持的解码类型：" + type);
		}
	}
}
