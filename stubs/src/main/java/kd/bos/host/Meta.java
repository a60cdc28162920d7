// Stand-in for the host (kd.bos): the entity metadata and the form registry. Entities come from
// every metadata/entities.json on the classpath, forms (form -> entity, plug-ins, controls) from
// every metadata/forms.json.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * Builds each entity type once when constructed, from the merged entities.json, where resources
 * read later overwrite earlier keys. A field spec "kind=arg" becomes a combo, a plain field of a
 * listed kind, or otherwise a basedata reference whose kind names the base entity. Entries recurse
 * and get the table alias parent alias plus "_" plus key. A form without an entity gets a type
 * built from its registry entry and cached, and an unknown form yields an empty object.
 */
public class Meta {
	private static final List<String> KINDS = List.of("text", "int", "long", "decimal", "bool", "date");
	private final Map<String, MainEntityType> entities = new LinkedHashMap<>();
	private final Map<String, JSONObject> forms = new LinkedHashMap<>();
	private final Map<String, MainEntityType> formTypes = new LinkedHashMap<>();

	Meta() {
		JSONObject all = read("metadata/entities.json");
		for (String name : all.keySet()) {
			JSONObject e = all.getJSONObject(name);
			MainEntityType type = new MainEntityType(name);
			type.setDisplayName(e.getString("name"));
			type.setTextPk("text".equals(e.getString("pk")));
			fill(type, e, "t_" + name);
			entities.put(name, type);
		}
		JSONObject f = read("metadata/forms.json");
		for (String id : f.keySet()) {
			forms.put(id, f.getJSONObject(id));
		}
	}

	private static void fill(DynamicObjectType type, JSONObject e, String defaultTable) {
		type.setAlias(e.getString("table") == null ? defaultTable : e.getString("table"));
		JSONObject fields = e.getJSONObject("fields");
		for (String key : fields == null ? List.<String>of() : fields.keySet()) {
			String spec = fields.getString(key);
			int eq = spec.indexOf('=');
			String kind = eq < 0 ? spec : spec.substring(0, eq);
			if ("combo".equals(kind)) {
				type.addProperty(new ComboProp(key, spec.substring(eq + 1).split(",")));
			} else if (KINDS.contains(kind)) {
				type.addProperty(new FieldProp(key, kind, eq < 0 ? null : spec.substring(eq + 1)));
			} else {
				type.addProperty(new BasedataProp(key, kind));
			}
		}
		JSONObject entries = e.getJSONObject("entries");
		for (String key : entries == null ? List.<String>of() : entries.keySet()) {
			DynamicObjectType item = new DynamicObjectType(key);
			fill(item, entries.getJSONObject(key), type.getAlias() + "_" + key);
			type.addProperty(new EntryProp(key, item));
		}
	}

	/** The JSON objects of every such resource on the classpath, merged. */
	static JSONObject read(String resource) {
		JSONObject all = new JSONObject(true);
		try {
			Enumeration<URL> urls = Meta.class.getClassLoader().getResources(resource);
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					all.putAll(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return all;
	}

	public MainEntityType entity(String name) {
		MainEntityType t = entities.get(name);
		if (t == null) {
			throw new IllegalArgumentException("no entity " + name);
		}
		return t;
	}

	public boolean hasEntity(String name) {
		return entities.containsKey(name);
	}

	public List<MainEntityType> entities() {
		return new ArrayList<>(entities.values());
	}

	/** The model type of a form: its entity's, or the fields its registry entry declares. */
	public MainEntityType formType(String formId, String entity) {
		if (entity != null) {
			return entity(entity);
		}
		return formTypes.computeIfAbsent(formId, id -> {
			MainEntityType t = new MainEntityType(id);
			fill(t, form(id), "t_" + id);
			return t;
		});
	}

	/** The form's registry entry: entity, plugins (bill/form), list (list plug-ins), controls, filters. */
	public JSONObject form(String formId) {
		JSONObject f = forms.get(formId);
		return f == null ? new JSONObject() : f;
	}
}
