package kd.isc.iscb.util.misc;

/**
 * 供界面显示的 JSON 文本：缩进，值为 null 的键也写出。
 */
public class Json2 {
	public static String toString(Object o) {
		return Json.toString(o, true);
	}
}
