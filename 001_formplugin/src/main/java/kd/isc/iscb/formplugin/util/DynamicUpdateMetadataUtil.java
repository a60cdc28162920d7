package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 运行时修改控件的元数据（标题、颜色等）。
 */
public class DynamicUpdateMetadataUtil {
	/** Sets one property (e.g. "title", "fc") of the control's metadata in the view. */
	public static void updateMetadata(IFormView view, String property, Object value, String controlKey) {
		Map<String, Object> config = new HashMap<>();
		config.put(property, value);
		view.updateControlMetadata(controlKey, config);
	}
}
