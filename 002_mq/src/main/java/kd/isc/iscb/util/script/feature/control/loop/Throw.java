/*
 * Makes display text for a value: maps, collections and arrays become pretty-printed JSON,
 * anything else its toString, and null stays null.
 */
package kd.isc.iscb.util.script.feature.control.loop;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 脚本结果（或 throw 出的值）的显示文本：对象与数组为 JSON，其余为文本。
 */
public class Throw {
	public static String toMessage(Object result) {
		if (result == null) {
			return null;
		}
		if (result instanceof Map || result instanceof Collection || result.getClass().isArray()) {
			// Null map entries stay in the JSON, and dates print as formatted text.
			return JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
		}
		return result.toString();
	}
}
