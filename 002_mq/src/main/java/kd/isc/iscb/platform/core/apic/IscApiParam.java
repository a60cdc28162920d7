/*
 * Describes the parameters of an integration interface or trigger; the nested Field holds one
 * parameter's name, data type and title, none of which change after construction.
 */
package kd.isc.iscb.platform.core.apic;

/**
 * 集成接口与触发器的参数定义。
 */
public class IscApiParam {
	/** One parameter: name, data type and title. */
	public static class Field {
		private final String name;
		private final String dataType;
		private final String title;

		public Field(String name, String dataType, String title) {
			this.name = name;
			this.dataType = dataType;
			this.title = title;
		}

		public String getName() {
			return name;
		}

		public String getDataType() {
			return dataType;
		}

		public String getTitle() {
			return title;
		}
	}
}
