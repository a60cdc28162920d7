/*
 * Writes fields chosen in a selector dialog back into an entry grid of the current form.
 * setSelectors takes a list of maps carrying full_number, name and data_type, and fills the fixed
 * field, description and data_type columns. setReturnListValues takes a map holding a resultList
 * and writes into caller-named columns, skipping results whose data type contains ENTRIES. Both
 * read $row as the index of the row the dialog was opened from. One result overwrites that row;
 * several results drop it when it is empty and append new rows. Fields already in the grid are
 * skipped, and the grid is refreshed afterwards.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class BatchSelectorsUtil {
	private static final String PROPROW = "$row";
	private static final String FULL_NUMBER = "full_number";
	private static final String NAME = "name";
	private static final String FIELD = "field";
	private static final String DESCRIPTION = "description";
	private static final String DATA_TYPE = "data_type";

	public static void setSelectors(Object returnData, IFormView view, String entryName) {

		// Anything other than a non-empty List is ignored, and the view is not refreshed.
		if (returnData instanceof List) {
			DynamicObjectCollection selectors = view.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
			if (dataList.size() > 0) {
				updateSelectorEntryByDataList(selectors, dataList, view, entryName);
				view.updateView(entryName);
			}
		}

	}

	private static boolean hasField(DynamicObjectCollection entries, String field, String fieldColumn) {
		for (DynamicObject item : entries) {
			// Linear scan over all rows; callers pass the column name that holds the field number.
			if (field.equals(item.getString(fieldColumn))) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static void setReturnListValues(IFormView view, Map<String, Object> returnData, String entryName, String name, String desc, String type) {

		List<Map<String, Object>> resultList = (List<Map<String, Object>>) returnData.get("resultList");
		DynamicObjectCollection fields = view.getModel().getDataEntity(true).getDynamicObjectCollection(entryName);
		// 选择字段，刷新当前选择行
		int index = D.i(returnData.get(PROPROW));
		if (resultList.size() == 1) {
			Map<String, Object> map = resultList.get(0);
			String field = D.s(map.get(FULL_NUMBER));
			String dataType = D.s(map.get(DATA_TYPE));
			// Sub-entity results, whose data type contains ENTRIES, and fields already in the grid
			// are skipped, leaving the row unchanged.
			if (!dataType.contains("ENTRIES") && !hasField(fields, field, name)) {
				DynamicObject entry = fields.get(index);
				entry.set(name, field);
				entry.set(desc, map.get("full_name"));
				entry.set(type, dataType);
			}
		} else {
			// 移除自定义表达式输入行
			DynamicObject originRow = view.getModel().getEntryRowEntity(entryName, index);
			// The originating row is removed only when its name column is empty, so a row the user
			// already filled is kept and new rows are appended after it.
			if (StringUtil.isEmpty(originRow.getString(name))) {
				fields.remove(index);
			}

			// 生成新行
			for (Map<String, Object> map : resultList) {
				String field = D.s(map.get(FULL_NUMBER));
				String dataType = D.s(map.get(DATA_TYPE));
				// 过滤子实体
				if (!dataType.contains("ENTRIES") && !hasField(fields, field, name)) {
					DynamicObject entry = fields.addNew();
					entry.set(name, field);
					entry.set(desc, map.get("full_name"));
					entry.set(type, dataType);
				}
			}
		}
		view.updateView(entryName);
	}

	private static void updateSelectorEntryByDataList(DynamicObjectCollection selectors, List<Map<String, Object>> dataList, IFormView view, String entryName) {

		// The row index is read from the first map only; if that map has no $row, nothing is
		// updated.
		Object rowValue = dataList.get(0).get(PROPROW);
		if (rowValue != null) {
			int index = D.i(rowValue);
			// The set is built before any rows are added, so it holds only the fields already in
			// the grid, not ones added later from dataList.
			Set<String> fieldSet = getExistedFieldSet(selectors);
			if (dataList.size() == 1) {
				updateOneRecord(dataList, index, fieldSet, view, entryName);
			} else {
				// 移除自定义表达式输入行
				DynamicObject entry = view.getModel().getEntryRowEntity(entryName, index);
				if (StringUtil.isEmpty(entry.getString(FIELD))) {
					selectors.remove(index);
				}
				updateSelectors(selectors, dataList, fieldSet);
			}
		}
	}

	private static void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet, IFormView view, String entryName) {

		Map<String, Object> dataMap = dataList.get(0);
		Object field = dataMap.get(FULL_NUMBER);
		// An already-selected field is not written; instead the user gets a tip naming it.
		if (!fieldSet.contains(field)) {
			DynamicObject entry = view.getModel().getEntryRowEntity(entryName, index);
			entry.set(FIELD, field);
			entry.set(DATA_TYPE, dataMap.get(DATA_TYPE));
			entry.set(DESCRIPTION, dataMap.get(NAME));
		} else {
			view.showTipNotification(String.format(ResManager.loadKDString("%s：已存在！", "BatchSelectorsUtil_1", "isc-iscb-platform-formplugin"), field));
		}

	}

	private static void updateSelectors(DynamicObjectCollection selectors, List<Map<String, Object>> dataList, Set<String> fieldSet) {

		for (Map<String, Object> dataMap : dataList) {
			Object field = dataMap.get(FULL_NUMBER);
			// Unlike the single-record path, duplicates skipped here produce no tip.
			if (!fieldSet.contains(field)) {
				DynamicObject entry = selectors.addNew();
				entry.set(FIELD, field);
				entry.set(DATA_TYPE, dataMap.get(DATA_TYPE));
				entry.set(DESCRIPTION, dataMap.get(NAME));
			}
		}

	}

	private static Set<String> getExistedFieldSet(DynamicObjectCollection selectors) {
		Set<String> fieldSet = new HashSet<String>();
		Iterator<DynamicObject> entryIter = selectors.iterator();
		while (entryIter.hasNext()) {
			DynamicObject selector = entryIter.next();
			String field = D.s(selector.get(FIELD));
			if (field != null) {
				fieldSet.add(field);
			}
		}
		return fieldSet;
	}
}
