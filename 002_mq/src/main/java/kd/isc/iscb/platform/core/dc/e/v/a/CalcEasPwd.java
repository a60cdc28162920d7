/*
 * Returns the Base64 text of the SHA-1 digest of the first argument's UTF-8 bytes.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * calc_eas_pwd(password)：登录 EAS 所用的密码摘要（UTF-8 字节的 SHA-1，Base64）。
 */
public class CalcEasPwd implements NativeFunction {
	@Override
	public Object call(Object... args) {
		try {
			// When D.s gives null for the first argument, the empty string is hashed instead, and
			// a call with no arguments fails on the index.
			byte[] b = String.valueOf(D.s(args[0]) == null ? "" : args[0]).getBytes(StandardCharsets.UTF_8);
			// SHA-1 gives 20 bytes, so the result is a 28-character Base64 string ending in one
			// '='.
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(b));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw D.e(e);
		}
	}
}
