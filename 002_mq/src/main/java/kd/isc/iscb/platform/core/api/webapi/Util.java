package kd.isc.iscb.platform.core.api.webapi;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * WebAPI 的工具方法。
 */
public class Util {
	/** A JSON object's text as a map; null for none. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getDataMap(String data) {
		return D.s(data) == null ? null : (Map<String, Object>) Json.toObject(data);
	}

	/** The type of a sample value; UNKNOWN for null and what no type fits. */
	public static IscFieldType getIscFieldTypeFromValue(Object v) {
		if (v instanceof String) {
			return IscFieldType.STRING;
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return IscFieldType.INT;
		} else if (v instanceof Long || v instanceof java.math.BigInteger) {
			return IscFieldType.LONG;
		} else if (v instanceof BigDecimal || v instanceof Float) {
			return IscFieldType.DECIMAL;
		} else if (v instanceof Double) {
			return IscFieldType.DOUBLE;
		} else if (v instanceof Boolean) {
			return IscFieldType.BOOLEAN;
		} else if (v instanceof Date) {
			return IscFieldType.DATETIME;
		} else if (v instanceof Map) {
			return IscFieldType.STRUCT;
		}
		return IscFieldType.UNKNOWN;
	}

	public static String newBoundary() {
		return "----IscFormBoundary" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}

	public static String generateMultipartContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	/** The connection type (isc_connection_type) of a connection: the one whose number is its database_type. */
	public static DynamicObject queryConnTypeByConn(DynamicObject conn) {
		return BusinessDataServiceHelper.loadSingle("isc_connection_type", new QFilter[] { new QFilter("number", "=", conn.getString("database_type")) });
	}

	/** Whether the platform runs in debug mode (setting isc.debug). */
	public static boolean isDebugMode() {
		return D.x(System.getProperty("isc.debug"));
	}
}
