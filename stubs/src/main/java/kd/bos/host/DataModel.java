// Stand-in for the host (kd.bos): a form's data model; setValue fires propertyChanged on the form's plug-ins.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.mvc.form.FormView;

public class DataModel implements IDataModel {
	private final FormView view;
	private final MainEntityType type;
	private final Map<String, Integer> rows = new HashMap<>();
	/** While the form binds its data (beforeBindData), values set are no user changes: no propertyChanged. */
	boolean binding;
	private DynamicObject data;

	public DataModel(FormView view, MainEntityType type, DynamicObject data) {
		this.view = view;
		this.type = type;
		this.data = data;
	}

	public void setDataEntity(DynamicObject data) {
		this.data = data;
	}

	@Override
	public Object getValue(String key) {
		return data.get(key);
	}

	@Override
	public Object getValue(String key, int row) {
		return getEntryRowEntity(entryOf(key), row).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		String entry = type.getProperty(key) == null ? entryOrNull(key) : null;
		if (entry != null) {
			setValue(key, value, rows.getOrDefault(entry, 0));
			return;
		}
		change(data, key, value, 0);
	}

	/** The entry's row the user is on (a cell clicked last); a field of the entry set without a row is set there. */
	public void setEntryCurrentRowIndex(String entryKey, int row) {
		rows.put(entryKey, row);
	}

	@Override
	public void setValue(String key, Object value, int row) {
		change(getEntryRowEntity(entryOf(key), row), key, value, row);
	}

	private void change(DynamicObject obj, String key, Object value, int row) {
		String name = key.endsWith("_id") && obj.getDataEntityType().getProperty(key) == null ? key.substring(0, key.length() - 3) : key;
		IDataEntityProperty p = obj.getDataEntityType().getProperty(name);
		Object old = obj.get(name);
		Object value2 = p instanceof FieldProp ? ((FieldProp) p).parse(value) : value;
		IDataEntityProperty prop = p == null ? new DynamicProperty(name) : p;
		if (!Objects.equals(key(old), p instanceof BasedataProp ? Host.toPk(value2) : key(value2))) {
			PropertyChangedArgs before = new PropertyChangedArgs(prop, new ChangeData[] { new ChangeData(row, obj, old, value2) });
			view.fire(plugin -> plugin.beforePropertyChanged(before));
		}
		obj.set(key, value2);
		Object now = obj.get(name);
		if (!binding && !Objects.equals(key(old), key(now))) {
			ChangeData[] changes = { new ChangeData(row, obj, old, now) };
			PropertyChangedArgs e = new PropertyChangedArgs(prop, changes);
			view.fire(plugin -> plugin.propertyChanged(e));
		}
	}

	/** What a change compares: a record's pk; an empty text is no value. */
	private static Object key(Object v) {
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : "".equals(v) ? null : v;
	}

	private String entryOf(String field) {
		String entry = entryOrNull(field);
		if (entry == null) {
			throw new IllegalArgumentException("no entry has field " + field);
		}
		return entry;
	}

	private String entryOrNull(String field) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(field) != null) {
				return p.getName();
			}
		}
		return null;
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	/**
	 * The includeEntries flag is ignored, so the record comes back as held, entry rows and all.
	 * The platform's model uses the flag to decide whether entry rows are loaded.
	 */
	@Override
	public DynamicObject getDataEntity(boolean includeEntries) {
		return data;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public IDataEntityProperty getProperty(String key) {
		return type.getProperty(key);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		return data.getDynamicObjectCollection(entryKey).get(row);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return data.getDynamicObjectCollection(entryKey);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return data.getDynamicObjectCollection(entryKey).size();
	}

	/**
	 * The row is added without firing any plug-in event, whereas the platform's model fires its
	 * add-row events (afterAddRow) to the form's plug-ins.
	 */
	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
		rows.addNew();
		return rows.size() - 1;
	}

	/** The stand-in does not ask about unsaved changes, so there is no flag to clear. */
	@Override
	public void setDataChanged(boolean changed) {
	}

	@Override
	public void deleteEntryData(String entryKey) {
		data.getDynamicObjectCollection(entryKey).clear();
	}
}
