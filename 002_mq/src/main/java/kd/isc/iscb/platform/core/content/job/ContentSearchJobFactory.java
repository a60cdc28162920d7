/*
 * Builds a job that searches the text fields of integration resources for a keyword. run first
 * deletes the owner's earlier results and picks the resource types. It then loads every record of
 * each type, walks its fields and entry rows with find, and turns each matching record into one
 * isc_content_search row through hit. All rows are saved together at the end. Progress is reported
 * and cancellation checked once before each type.
 */
package kd.isc.iscb.platform.core.content.job;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.content.ResourceType;
import kd.isc.iscb.platform.core.content.SearchUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.misc.Json;

/**
 * 集成内容检索作业：清空属主的检索结果，再在资源（给定的类型，否则元数据里有的全部资源类型）的文本内容里
 * 找关键词（不分大小写），每个含关键词的资源记一行，位置（字段、分录行）记在 location_tag。
 */
public class ContentSearchJobFactory {
	public static Job createJob(long ownerId, String title, String pageId, String resourceType, String keyword) {
		return new ContentSearchJob(title, ownerId, resourceType, keyword);
	}

	private static class ContentSearchJob extends Job {
		private final String resourceType;
		private final String keyword;

		ContentSearchJob(String title, long ownerId, String resourceType, String keyword) {
			super(title, ownerId);
			this.resourceType = resourceType;
			this.keyword = keyword;
		}

		@Override
		protected String run() {
			// Old rows are deleted before searching, and hits are saved only at the end, so a
			// cancelled run leaves the owner with no rows at all.
			DeleteServiceHelper.delete(SearchUtil.ENTITY, new QFilter[] { new QFilter("creator", "=", getOwnerId()) });
			List<String> types = new ArrayList<>();
			for (ResourceType type : ResourceType.values()) {
				// With no type given, every enum type whose metadata can be found is searched. A
				// given type is searched only if it names an enum constant, so an unknown name
				// searches nothing.
				if (resourceType == null ? exists(type.name()) : type.name().equals(resourceType)) {
					types.add(type.name());
				}
			}
			List<DynamicObject> hits = new ArrayList<>();
			for (int i = 0; i < types.size(); i++) {
				if (isCancelled()) {
					return "已取消。";
				}
				// Example: with 4 types, progress goes 0, 25, 50, 75 and is never set to 100 here.
				progress(i * 100 / types.size(), types.get(i));
				// Each record is loaded with all its fields, and no filter is applied.
				for (DynamicObject res : BusinessDataServiceHelper.load(types.get(i), "*", null)) {
					List<Map<String, Object>> locations = new ArrayList<>();
					find(res, null, locations);
					if (!locations.isEmpty()) {
						hits.add(hit(types.get(i), res, locations));
					}
				}
			}
			SaveServiceHelper.save(hits.toArray(new DynamicObject[0]));
			return "找到 " + hits.size() + " 个资源。";
		}

		/**
		 * A lookup error counts as a missing entity, so a type without metadata is skipped rather
		 * than failing the job.
		 */
		private static boolean exists(String entity) {
			try {
				return EntityMetadataCache.getDataEntityType(entity) != null;
			} catch (RuntimeException e) {
				return false;
			}
		}

		/** The fields of the record, and of its entry rows, whose text holds the keyword. */
		private void find(DynamicObject obj, Object rowId, List<Map<String, Object>> locations) {
			// Matching ignores case on both sides, so keyword Abc matches the text xABCy.
			// Non-string values are never matched.
			for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
				String name = p.getName();
				// Entry rows are searched recursively, each with its own pk, so matches inside an
				// entry record the row they were found in.
				if (p instanceof EntryProp) {
					for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
						find(row, row.getPkValue(), locations);
					}
				} else if (obj.get(name) instanceof String
						&& ((String) obj.get(name)).toLowerCase().contains(keyword.toLowerCase())) {
					Map<String, Object> location = new LinkedHashMap<>();
					// For a header field the id is the field name; for an entry row it is the
					// row's pk, giving e.g. {id: 1001, field: qty}.
					location.put("id", rowId == null ? name : rowId);
					location.put("field", name);
					locations.add(location);
				}
			}
		}

		private DynamicObject hit(String type, DynamicObject res, List<Map<String, Object>> locations) {
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject(SearchUtil.ENTITY);
			row.set("creator", getOwnerId());
			row.set("keyword", keyword);
			row.set("resource_type", type);
			row.set("resource_id", res.getPkValue());
			// Records without a number property show their pk as the number.
			row.set("resource_number", res.containsProperty("number") ? res.getString("number") : String.valueOf(res.getPkValue()));
			row.set("location_tag", Json.toString(locations));
			return row;
		}
	}
}
