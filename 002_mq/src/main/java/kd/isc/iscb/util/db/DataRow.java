/*
 * A LinkedHashMap, so columns keep the order they were put in.
 */
package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;

/**
 * 查询结果的一行：列名（小写）到值。
 */
public class DataRow extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
