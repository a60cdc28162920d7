package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;

/**
 * JSON 文本与 Map、List 之间的转换。
 */
public class Json {
	public static String toString(Object o) {
		return JSON.toJSONString(o);
	}

	/** A Map, a List or a plain value; null for null. */
	public static Object toObject(String s) {
		return s == null ? null : JSON.parse(s);
	}
}
