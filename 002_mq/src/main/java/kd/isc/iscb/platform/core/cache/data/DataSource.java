/*
 * Loads a data source record by id and reads its connection link id. The constructor is private,
 * so get is the only way to obtain an instance, and get throws when no record has that id.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 数据源（isc_data_source）与其连接配置。
 */
public class DataSource {
	private final DynamicObject source;

	private DataSource(DynamicObject source) {
		this.source = source;
	}

	public static DataSource get(long id) {
		DynamicObject source = BusinessDataServiceHelper.loadSingle(id, "isc_data_source");
		if (source == null) {
			throw new IllegalArgumentException("Data source " + id + " is not found.");
		}
		return new DataSource(source);
	}

	/** The id of the source's connection (isc_database_link), or 0 for none. */
	public long getDbLink() {
		return D.l(source.get("dblink_id"));
	}
}
