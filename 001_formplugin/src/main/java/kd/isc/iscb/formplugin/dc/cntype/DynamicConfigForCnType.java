/*
 * Builds and fills the per-parameter fields that a connection type adds to a link form. The
 * parameter rows come from the type's entryentity, either loaded by id or passed in. Every method
 * walks these rows and maps a parameter number to the field key config_ plus that number.
 * getFlexPanelAP and initFieldPropMap describe the fields, setDefaultFieldInfo and
 * setDynamicFieldValues write them, and collectConfigData reads them back keyed by number.
 */
package kd.isc.iscb.formplugin.dc.cntype;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 连接类型的参数分录（isc_connection_type.entryentity）在连接配置页面上的动态字段：每个参数一个字段
 * config_参数编码，带缺省值；取值按参数编码收集与回填。
 */
public class DynamicConfigForCnType {
	private static final String PREFIX = "config_";
	private final DynamicObjectCollection params;
	/**
	 * Filled only by initFieldPropMap, so getFieldProp returns null for every number until that
	 * method has run. Keyed by parameter number, in entry order.
	 */
	private final Map<String, FieldProp> fieldProps = new LinkedHashMap<>();

	public DynamicConfigForCnType(String cnTypeId) {
		this(BusinessDataServiceHelper.loadSingle(cnTypeId, "isc_connection_type").getDynamicObjectCollection("entryentity"));
	}

	public DynamicConfigForCnType(DynamicObjectCollection params) {
		this.params = params;
	}

	private static String key(DynamicObject param) {
		return PREFIX + param.getString("params_number");
	}

	public void initFieldPropMap() {
		for (DynamicObject param : params) {
			// Each field is a text field whatever the parameter is. A duplicate number overwrites
			// the earlier prop.
			fieldProps.put(param.getString("params_number"), new FieldProp(key(param), "text", null));
		}
	}

	public FieldProp getFieldProp(String paramsNumber) {
		return fieldProps.get(paramsNumber);
	}

	/**
	 * Takes the full field key, such as config_host, not the parameter number. Returns null for a
	 * key that no parameter produces.
	 */
	public FieldEdit getFieldEditByKey(String key) {
		for (DynamicObject param : params) {
			if (key(param).equals(key)) {
				FieldEdit edit = new FieldEdit();
				edit.setKey(key);
				edit.setFieldKey(key);
				return edit;
			}
		}
		return null;
	}

	/** The panel of the parameters' fields, captioned by the parameters' names. */
	public FlexPanelAp getFlexPanelAP() {
		FlexPanelAp panel = new FlexPanelAp();
		panel.setKey("params_pane");
		for (DynamicObject param : params) {
			FieldAp field = new FieldAp();
			field.setKey(key(param));
			field.setName(param.getString("params_name"));
			panel.getItems().add(field);
		}
		return panel;
	}

	/** Sets each parameter's default value. */
	public void setDefaultFieldInfo(IFormView view, IDataModel model) {
		for (DynamicObject param : params) {
			String value = D.s(param.get("params_default"));
			// A field is written only when D.s gives a non-null result.
			if (value != null) {
				model.setValue(key(param), value);
			}
		}
	}

	/** Sets the fields from the values by parameter number; parameters without a value keep theirs. */
	public void setDynamicFieldValues(IDataModel model, Map<String, Object> values) {
		for (DynamicObject param : params) {
			String number = param.getString("params_number");
			if (values.containsKey(number)) {
				model.setValue(key(param), values.get(number));
			}
		}
	}

	/** The fields' values by parameter number. */
	public Map<String, Object> collectConfigData(IDataModel model) {
		Map<String, Object> values = new LinkedHashMap<>();
		for (DynamicObject param : params) {
			values.put(param.getString("params_number"), model.getValue(key(param)));
		}
		return values;
	}
}
