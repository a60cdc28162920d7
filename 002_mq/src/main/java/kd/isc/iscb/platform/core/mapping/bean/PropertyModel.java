package kd.isc.iscb.platform.core.mapping.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 集成对象的一个属性：名称、标题（含上级标题）、数据类型、引用的集成对象；分录属性带子属性。
 */
public class PropertyModel {
	private final String name;
	private final String title;
	private final String dataType;
	private final String dataSchema;
	private final Map<String, PropertyModel> childProps = new LinkedHashMap<>();

	public PropertyModel(String name, String title, String dataType, String dataSchema) {
		this.name = name;
		this.title = title;
		this.dataType = dataType;
		this.dataSchema = dataSchema;
	}

	public String getName() {
		return name;
	}

	/** The entry's properties by full name (empty for a plain property). */
	public Map<String, PropertyModel> getChildProps() {
		return childProps;
	}

	/** Title, data type and the referenced schema, e.g. "订单.客户(BASEDATA, bd_customer)". */
	public String getDetailedDesc() {
		boolean ref = dataSchema != null && !dataSchema.isEmpty();
		return title + "(" + dataType + (ref ? ", " + dataSchema : "") + ")";
	}
}
