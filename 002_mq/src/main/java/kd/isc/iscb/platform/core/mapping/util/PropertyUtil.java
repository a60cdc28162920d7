/*
 * Builds the property models of an integration schema from its prop_entryentity rows. For ENTRIES
 * properties it recurses into the schema of the same group whose number is the property's
 * data_schema.
 */
package kd.isc.iscb.platform.core.mapping.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;

/**
 * 集成对象（isc_metadata_schema）的属性：属性分录 prop_entryentity 的行，分录类型（ENTRIES）的属性
 * 以同一数据源下编码为其 data_schema 的集成对象的属性为子属性。
 */
public class PropertyUtil {

	/** The schema's properties in their order, keyed by prefix + name; titles start with parentTitle. */
	public static Map<String, PropertyModel> initPropertyMap(long schemaId, String prefix, String parentTitle) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(schemaId, "isc_metadata_schema");
		Map<String, PropertyModel> props = new LinkedHashMap<>();
		for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
			String name = p.getString("prop_name");
			String title = parentTitle + p.getString("prop_label");
			PropertyModel model = new PropertyModel(name, title, p.getString("data_type"), p.getString("data_schema"));
			if ("ENTRIES".equals(p.getString("data_type"))) {
				QFilter filter = new QFilter("group", "=", meta.getLong("group_id")).and("number", "=", p.getString("data_schema"));
				DynamicObject entrySchema = BusinessDataServiceHelper.loadSingle("isc_metadata_schema", "id", new QFilter[] { filter });
				if (entrySchema != null) {
					// Child keys and titles extend the parent's: an entries property "lines"
					// titled "明细" gives children keyed "lines.qty" with titles like "明细.数量". They
					// go into the model's child map, not into props, and a schema that isn't found
					// leaves that map empty.
					model.getChildProps().putAll(initPropertyMap(entrySchema.getLong("id"), prefix + name + ".", title + "."));
				}
			}
			props.put(prefix + name, model);
		}
		return props;
	}
}
