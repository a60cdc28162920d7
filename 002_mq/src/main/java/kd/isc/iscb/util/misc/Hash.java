package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.MurmurHash3;

/**
 * 短哈希：MurmurHash3（32 位，种子 0）作为单据编号等短文本。
 */
public class Hash {
	/** The low 16 bits of the MurmurHash3 x86 32-bit hash of the value's text (UTF-8), as upper-case hex. */
	public static String mur16(Object o) {
		byte[] b = String.valueOf(o).getBytes(StandardCharsets.UTF_8);
		return Integer.toHexString(MurmurHash3.hash32x86(b, 0, b.length, 0) & 0xFFFF).toUpperCase();
	}
}
