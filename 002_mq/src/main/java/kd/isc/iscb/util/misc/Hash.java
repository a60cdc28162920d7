package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Hashing;

/**
 * 短散列：值的文本（UTF-8）的 MurmurHash3，用作批号等短编号。
 */
public class Hash {

	/** The 32-bit MurmurHash3 of the number's text, as 8 upper-case hex digits. */
	public static String mur32(long value) {
		return String.format("%08X", Hashing.murmur3_32_fixed().hashString(String.valueOf(value), StandardCharsets.UTF_8).asInt());
	}
}
