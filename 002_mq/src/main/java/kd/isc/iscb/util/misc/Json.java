package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON 文本与 Map、List 之间的转换。
 */
public class Json {
	public static String toString(Object o) {
		return JSON.toJSONString(o);
	}

	/** Pretty: indented, and keys whose value is null are written too. */
	public static String toString(Object o, boolean pretty) {
		return pretty ? JSON.toJSONString(o, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue) : toString(o);
	}

	/** A Map, a List (an ArrayList) or a plain value; null for null. */
	public static Object toObject(String s) {
		return s == null ? null : com.alibaba.fastjson2.JSON.parse(s);
	}
}
