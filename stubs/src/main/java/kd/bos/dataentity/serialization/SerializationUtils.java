// Stand-in for the host (kd.bos): JSON (de)serialization of host objects.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
	public static <T> T fromJsonString(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}

	public static String toJsonString(Object o) {
		return JSON.toJSONString(o);
	}
}
