// Stand-in for the host (kd.bos): a form's data: one record and its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntries);

	MainEntityType getDataEntityType();

	IDataEntityProperty getProperty(String key);

	DynamicObject getEntryRowEntity(String entryKey, int row);

	int getEntryRowCount(String entryKey);

	DynamicObjectCollection getEntryEntity(String entryKey);

	int createNewEntryRow(String entryKey);

	void deleteEntryData(String entryKey);

	void setDataChanged(boolean changed);
}
