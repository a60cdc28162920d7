package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.MurmurHash3;

/**
 * 短散列：值的文本（UTF-8）的 MurmurHash3（32 位，种子 0），用作批号、单据编号等短编号。
 */
public class Hash {

	/** The 32-bit MurmurHash3 of the text's UTF-8 bytes, as 8 upper-case hex digits. */
	public static String mur32(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return String.format("%08X", MurmurHash3.hash32x86(b, 0, b.length, 0));
	}

	/** The same of the number's text. */
	public static String mur32(long value) {
		return mur32(String.valueOf(value));
	}

	/** The low 16 bits of the same of the value's text, as 4 upper-case hex digits. */
	public static String mur16(Object value) {
		byte[] b = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
		return String.format("%04X", MurmurHash3.hash32x86(b, 0, b.length, 0) & 0xFFFF);
	}
}
