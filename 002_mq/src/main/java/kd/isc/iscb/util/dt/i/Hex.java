package kd.isc.iscb.util.dt.i;

/**
 * 数字文本的判断。
 */
public class Hex {
	/** Whether s is a whole number in decimal digits (a leading minus allowed); false for null or blank. */
	public static boolean isNumber(String s) {
		return s != null && s.trim().matches("-?\\d+");
	}
}
