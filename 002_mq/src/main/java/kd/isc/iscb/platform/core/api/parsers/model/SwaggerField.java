/*
 * Holds one parameter or schema property as SwaggerApiParser fills it. Nested objects form a tree
 * through properties, and the setters store values without checks.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

import java.util.List;

/**
 * Swagger（OpenAPI）中的一个参数或属性：type 为其类型名，数组取元素的类型并标 array；对象的属性在 properties 中。
 */
public class SwaggerField {
	private String name;
	private String type;
	private String description;
	/**
	 * Whether the parent lists this field as required, or whether the parameter is marked
	 * required.
	 */
	private boolean required;
	private boolean array;
	/**
	 * Set through SwaggerApiParser.plain, so it holds text for JSON nodes and dates, or the raw
	 * value otherwise.
	 */
	private Object defaultValue;
	private Object exampleValue;
	/**
	 * Fields of an object type, or of an array's object items; left null when the type has no
	 * properties.
	 */
	private List<SwaggerField> properties;
	/**
	 * Names from the schema's required list; may be null even when properties is set.
	 */
	private List<String> requiredProperties;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isArray() {
		return array;
	}

	public void setArray(boolean array) {
		this.array = array;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Object getExampleValue() {
		return exampleValue;
	}

	public void setExampleValue(Object exampleValue) {
		this.exampleValue = exampleValue;
	}

	public List<SwaggerField> getProperties() {
		return properties;
	}

	public void setProperties(List<SwaggerField> properties) {
		this.properties = properties;
	}

	public List<String> getRequiredProperties() {
		return requiredProperties;
	}

	public void setRequiredProperties(List<String> requiredProperties) {
		this.requiredProperties = requiredProperties;
	}
}
