// Stand-in for the host (kd.bos): form metadata as the client gets it: {id, caption, items: [{id, caption}]},
// the items in the order of FormMetadataCache.getRootControl, captioned by their key.
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;

public interface MetadataService {
	default String loadClientFormMeta(String formId) {
		List<Object> items = new ArrayList<>();
		for (Control c : FormMetadataCache.getRootControl(formId).getItems()) {
			items.add(Map.of("id", c.getKey(), "caption", c.getKey()));
		}
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("id", formId);
		meta.put("caption", formId);
		meta.put("items", items);
		return JSON.toJSONString(meta);
	}
}
