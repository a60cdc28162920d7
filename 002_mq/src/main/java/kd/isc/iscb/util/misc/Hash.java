package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.MurmurHash3;

/**
 * 短哈希：MurmurHash3（32 位，种子 0）作为单据编号等短文本。
 */
public class Hash {
	/** The MurmurHash3 x86 32-bit hash of the text's UTF-8 bytes, as unsigned hex. */
	public static String mur32(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return Integer.toHexString(MurmurHash3.hash32x86(b, 0, b.length, 0));
	}
}
