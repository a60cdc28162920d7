// Stand-in for the host (kd.bos): a record of an entity, entry or query. Values by key, dotted
// paths "a.b", a basedata field gives its record (loaded on first read) and "<field>_id" its pk.
// A basedata field of the kind "@FIELD" (the host's item-class field) refers to a record of the
// entity that its record's field FIELD names.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Host;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		values.put("id", 0L);
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType()));
			} else if (p instanceof DynamicProperty) {
				values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
			}
		}
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public boolean containsProperty(String key) {
		return values.containsKey(key) || type.getProperty(key) != null;
	}

	public Object get(String key) {
		if (values.containsKey(key)) {
			Object v = values.get(key);
			IDataEntityProperty p = type.getProperty(key);
			if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
				String base = ((BasedataProp) p).getBaseEntityId();
				v = Host.store().loadSingle(base.startsWith("@") ? getString(base.substring(1)) : base, v);
				values.put(key, v);
			}
			return v;
		}
		if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
			Object v = values.get(key.substring(0, key.length() - 3));
			return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v;
		}
		int dot = key.indexOf('.');
		if (dot > 0) {
			Object head = get(key.substring(0, dot));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
		}
		// A key that names no property, field pk or dotted path gives null in this stub, whereas
		// the host's DynamicObject throws when its type has no property of that name.
		return null;
	}

	public Object get(IDataEntityProperty p) {
		return get(p.getName());
	}

	public void set(String key, Object value) {
		IDataEntityProperty p = type.getProperty(key);
		if (p == null && key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
			key = key.substring(0, key.length() - 3);
			p = type.getProperty(key);
		}
		if ("id".equals(key)) {
			Object pk = Host.toPk(value);
			value = pk == null ? 0L : pk;
		} else if (p instanceof BasedataProp && !(value instanceof DynamicObject)) {
			value = Host.toPk(value);
		} else if (p instanceof EntryProp && value instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = getDynamicObjectCollection(key);
			if (rows != value) {
				rows.clear();
				rows.addAll((DynamicObjectCollection) value);
			}
			return;
		}
		values.put(key, value);
	}

	public String getString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	public long getLong(String key) {
		Object v = get(key);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	public boolean getBoolean(String key) {
		Object v = get(key);
		return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	public LocaleString getLocaleString(String key) {
		return new LocaleString(getString(key));
	}

	public DynamicObject getDynamicObject(String key) {
		return (DynamicObject) get(key);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		return (DynamicObjectCollection) get(key);
	}

	/** The stored values, basedata as their pk: what the store writes. */
	public Object getRaw(String key) {
		Object v = values.get(key);
		return v instanceof DynamicObject && type.getProperty(key) instanceof BasedataProp ? ((DynamicObject) v).getPkValue() : v;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (String k : values.keySet()) {
			Object v = getRaw(k);
			if (v == null || "".equals(v) || v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()) {
				continue;
			}
			sb.append(sb.length() > 1 ? ", " : "").append(k).append('=').append(v);
		}
		return sb.append('}').toString();
	}
}
