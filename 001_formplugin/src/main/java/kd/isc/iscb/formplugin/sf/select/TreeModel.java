/*
 * Builds a tree of nodes from "isc_metadata_schema" records. The long constructor loads one schema
 * from the cache and names the node after the last dotted segment of full_name. When level is 0 or
 * less, its children are the ENTRIES-typed, non-attachment schemas from the same group, built
 * recursively at level+1. At level 1 the children are instead one leaf per non-ENTRIES property,
 * each with parentid set to this node's id. The getters carry fastjson names, and the child list
 * is exposed by both getChildren and getChildrens.
 */
package kd.isc.iscb.formplugin.sf.select;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TreeModel {
	private String id;
	private String text;
	private String longText;
	private String parentid;
	private boolean isOpened;
	private boolean isExpend_i;
	private List<TreeModel> childrens;

	/**
	 * Starting at level 0 gives a root whose children are only entry nodes, with empty parentid.
	 * Each entry node, built at level 1, lists its own properties as leaves. Starting at level 1
	 * gives only property leaves.
	 */
	public TreeModel(long metaId, String parentid, int level) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(metaId, "isc_metadata_schema");
		String full_name = meta.getString("full_name");
		// For example, full_name "x.y.order" gives id "order". With no dot, lastIndexOf returns -1
		// and the whole name is used.
		this.id = full_name.substring(full_name.lastIndexOf(".") + 1);
		this.text = meta.getLocaleString("name").getLocaleValue() + "(" + this.id + ")";
		this.longText = full_name;
		this.parentid = parentid;
		
		this.isOpened = true;
		this.isExpend_i = true;

		List<Long> entryIds = loadChildren(meta, level);
		List<TreeModel> childrens = new ArrayList<TreeModel>(entryIds.size() + 1);
		if (level == 1) {
			DynamicObjectCollection collection = meta.getDynamicObjectCollection("prop_entryentity");
			for (DynamicObject prop : collection) {
				if (!this.isEntry(prop.getString("data_type"))) {
					childrens.add(new TreeModel(prop.getString("prop_name"), this.id, prop.getString("prop_label")));
				}
			}
		}

		// The level is raised before recursion, so entry children of a level-0 node are built at
		// level 1, where the property leaves are added.
		level++;
		for (Long entryId : entryIds) {
			childrens.add(new TreeModel(entryId.longValue(), "", level));
		}
		// childrens stays null rather than an empty list when nothing was added.
		if (childrens.size() > 0) {
			this.childrens = childrens;
		}
	}

	/**
	 * Returns nothing when level is above 0. Otherwise it collects the data_schema names of
	 * ENTRIES properties, minus attachment schemas, and loads the ids of the schemas with those
	 * numbers in this schema's group_id.
	 */
	private List<Long> loadChildren(DynamicObject meta, int level) {
		if (level > 0) {
			return Collections.emptyList();
		}

		DynamicObjectCollection collection = meta.getDynamicObjectCollection("prop_entryentity");
		List<String> data_schemas = new ArrayList<String>();
		for (DynamicObject object : collection) {
			String data_type = object.getString("data_type");
			String schema = object.getString("data_schema");
			if (this.isEntry(data_type) && !isAttachmentField(schema)) {
				data_schemas.add(schema);
			}
		}

		long dataSourceId = meta.getLong("group_id");
		QFilter qFilter = new QFilter("group", "=", dataSourceId).and("number", "in", data_schemas);
		DynamicObject[] schemas = BusinessDataServiceHelper.load("isc_metadata_schema", "id", new QFilter[] { qFilter });
		List<Long> childrenEntryIds = new ArrayList<Long>(schemas.length);
		for (DynamicObject object : schemas) {
			childrenEntryIds.add(object.getLong("id"));
		}

		return childrenEntryIds;
	}
	
	public boolean isAttachmentField(String schema){
		return "bd_attachment".equals(schema) || "bos_attachment".equals(schema);
	}

	/**
	 * Builds a leaf for one property, with text such as "Amount(amount)". longText stays null and
	 * both flags stay false.
	 */
	public TreeModel(String id, String parentid, String text) {
		this.id = id;
		this.text = text + "(" + id + ")";
		this.parentid = parentid;
	}

	private boolean isEntry(String data_type) {
		if ("ENTRIES".equals(data_type)) {
			return true;
		}
		return false;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLongText() {
		return longText;
	}

	public void setLongText(String longText) {
		this.longText = longText;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public List<TreeModel> getChildren() {
		return childrens;
	}

	public void setChildren(List<TreeModel> childrens) {
		this.childrens = childrens;
	}

	@JSONField(name = "isOpened")
	public boolean isOpened() {
		return isOpened;
	}

	public void setOpened(boolean opened) {
		isOpened = opened;
	}

	/**
	 * Returns the same list as getChildren.
	 */
	public List<TreeModel> getChildrens() {
		return childrens;
	}

	public void setChildrens(List<TreeModel> childrens) {
		this.childrens = childrens;
	}
	@JSONField(name = "isExpend_i")
	public boolean isExpend_i(){
		return isExpend_i;
	}
	public void setExpend_i(boolean expend_i){
		isExpend_i=expend_i;
	}
}
