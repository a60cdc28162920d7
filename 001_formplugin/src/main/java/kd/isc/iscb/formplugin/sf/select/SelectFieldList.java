/*
 * Runs a field-picker dialog. After data binding it turns the "treenodes" custom parameter into a
 * TreeNode tree in the tree view, and in multi-select mode it pre-checks the nodes listed in the
 * "nodeids" parameter. A node click (single mode) or a node check replaces a page-cache entry with
 * a JSON list of {id, text} maps. OK hands that cached string back to the parent as "currNodeId",
 * or returns an empty string if nothing is cached. Searching re-reads the original parameter,
 * prunes leaves whose text lacks the search text, and redraws the tree.
 */
package kd.isc.iscb.formplugin.sf.select;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

import org.apache.commons.collections.CollectionUtils;

public class SelectFieldList extends AbstractFormPlugin implements TreeNodeClickListener,TreeNodeCheckListener,SearchEnterListener {
	public final static String FormId_SelectField = "isc_sf_selectfield";

	public final static String CustParamKey_TreeNodes = "treenodes";
	public final static String CustParamKey_IsMulti = "ismulti";// 多选则为true，不传或者传空或传false则为单选
	public final static String CustParamKey_SelectedNodeIds = "nodeids"; // 有多个，就用逗号分割

	/**
	 * Page-cache key for the JSON list of selected nodes. It has the same text as
	 * CustParamKey_SelectedNodeIds, but it is read from the page cache, not from the show
	 * parameter.
	 */
	private final static String CacheKey_SelectedNodeIds = "nodeids";

	public final static String Key_btnOK = "btnok";
	public final static String Key_btnCancel = "btncancel";
	public final static String Key_TreeView = "tv_fields";
	public final static String Key_SearchField="searchfield";

	public SelectFieldList() {
		super();
	}

	@Override
	public void initialize() {
		super.initialize();
		// OK and Cancel must be registered here so that their clicks reach click().
		this.addClickListeners(new String[] { Key_btnOK, Key_btnCancel });
		TreeView tv = this.getView().getControl(Key_TreeView);
		tv.addTreeNodeClickListener(this);
		tv.addTreeNodeCheckListener(this);
		Search search=this.getView().getControl(Key_SearchField);
		// The form may have no search control, so the listener is added only when the control
		// exists.
		if(search!=null){
			search.addEnterListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	/**
	 * A convenient place to receive values from parent page, Init treeview etc.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The tree is rebuilt only from this show parameter, so the parent must pass it every time
		// it opens the form.
		String json = this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
		this.fillTreeNodes(json);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
			// The value is blank only if no click or check has cached a selection on this page.
			String currNodeId = this.getPageCache().get(CacheKey_SelectedNodeIds);
			if (StringUtils.isNotBlank(currNodeId)) {
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
				// The selection is added to the show parameter's custom-param map, and that whole
				// map, with the original parameters still in it, is returned.
				customParams.put("currNodeId", currNodeId);
				this.getView().returnDataToParent(customParams);
			} else {
				this.getView().returnDataToParent("");
			}
			this.getView().close();
		} else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
			this.getView().close();
		}
	}

	/**
	 * The way to pick return data back to main page.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// In multi mode clicks are ignored, and only check events update the cache.
		if (!this.isMultiSelected()) {
			List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
			TreeView treeView = (TreeView) e.getSource();
			Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();

			// A focus node with no parentid adds nothing. The cache is then overwritten with an
			// empty list, which drops any earlier selection.
			buildOneNode(nodes, focusNode);

			// put the focusnode into cache
			this.getPageCache().put(CacheKey_SelectedNodeIds, Json.toString(nodes, true));
		}
	}

	/**
	 * Builds a map whose id is "parentid.id" and whose text is copied from the source node, then
	 * appends it to the list. For example, parentid "order" and id "amount" give "order.amount".
	 * Nodes with a null or empty parentid are skipped, so they can never be returned.
	 */
	public void buildOneNode(List<Map<String, Object>> nodes, Map<String, Object> focusNode) {
		Map<String, Object> node = new HashMap<String, Object>();
		String parentid = D.s(focusNode.get("parentid"));
		if (!StringUtils.isEmpty(parentid)) {
			node.put("id", parentid + "." + focusNode.get("id"));
			
			node.put("text", focusNode.get("text"));
			nodes.add(node);
		}
	}

	/**
	 * Double clicks are deliberately left empty.
	 */
	public void treeNodeDoubleClick(TreeNodeEvent e) {
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent e) {
		TreeView treeView = (TreeView) e.getSource();
		this.cacheCheckedNodes(treeView);
	}

	/**
	 * Rebuilds the list from the tree's whole checked set each time and replaces the cache, so an
	 * uncheck is reflected as well as a check.
	 */
	public void cacheCheckedNodes(TreeView treeView) {
		List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();

		List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> checkedNode : checkedNodes) {
			buildOneNode(nodes, checkedNode);
		}

		// put the checked nodes into cache
		this.getPageCache().put(CacheKey_SelectedNodeIds, Json.toString(nodes, true));
	}

	private void fillTreeNodes(String strJson) {
		TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);

		// Find the treeview control from current form.
		TreeView tree = this.getView().getControl(Key_TreeView);
		// Add all nodes to treeview
		tree.addNode(rootNode);
		// Multi mode and the preselection are applied only after the nodes have been added to the
		// tree.
		if (this.isMultiSelected()) {
			multiSelect(tree, rootNode);
		}

	}

	private void multiSelect(TreeView tree, TreeNode rootNode) {
		// set to multi-select mode
		tree.setMulti(true);
		// Get cache node ids from nodeids param
		String cacheNodeIds = this.getView().getFormShowParameter()
				.getCustomParam(SelectFieldList.CustParamKey_SelectedNodeIds);

		// If "nodeids" is blank, nothing is pre-checked and the cache is left untouched.
		if (StringUtils.isNotBlank(cacheNodeIds)) {
			String[] arr = StringUtils.split(cacheNodeIds, ",");
			List<TreeNode> selectedNodes = new ArrayList<TreeNode>();
			for (String nodeId : arr) {
				// The lookup searches at most 5 levels deep. Ids that are not found are skipped
				// silently; for example, "a,x" with no node x checks only a.
				TreeNode node = rootNode.getTreeNode(nodeId, 5); // deep 5 levels
				if (node != null) {
					selectedNodes.add(node);
				}
			}
			// Nodes are checked only if at least one was found, but the cache is refreshed from
			// the tree's checked state in either case.
			if (selectedNodes.size() > 0) {
				tree.checkNodes(selectedNodes); // 预勾选多个节点。
			}
			// the page doesnot fire the checked and cache it, so do it by
			// yourself.
			this.cacheCheckedNodes(tree);
		}
	}

	/**
	 * 是否多选
	 */
	private boolean isMultiSelected() {
		// Only "true" or "1", in any letter case, turns on multi-select. A blank value or any
		// other value means single select.
		boolean state = false;
		String isMulti = this.getView().getFormShowParameter()
				.getCustomParam(SelectFieldList.CustParamKey_IsMulti);
		if (StringUtils.isNotBlank(isMulti)) {
			state = isMulti.equalsIgnoreCase("true") || isMulti.equalsIgnoreCase("1");
		}

		return state;
	}
	
	/**
	 * 添加字段搜索事件
	 */
	@Override
	public void search(SearchEnterEvent evt) {
		Search search=(Search)evt.getSource();
		// Enter events from any other search control are ignored.
		if(StringUtils.equals(Key_SearchField, search.getKey())){
			String searchText=evt.getText();
			this.doSearch(searchText);
		}
	
	}

	private void doSearch(String searchText) {
		// The original parameter is parsed again, so each search filters the full tree rather than
		// the previous result. A blank search text restores the full tree.
		String json = this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
		
		TreeNode rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
		TreeView tree = this.getView().getControl(Key_TreeView);		
		if(StringUtils.isNotBlank(searchText)
				&&CollectionUtils.isNotEmpty(rootNode.getChildren())){
			rootNode.setChildren(getContains(rootNode.getChildren(),searchText));
		}		
		tree.updateNode(rootNode);
		// After the refresh, multiSelect applies the "nodeids" preselection again and re-caches
		// the checked nodes.
		if (this.isMultiSelected()) {
			multiSelect(tree, rootNode);
		}
		
	}
	
	/**
	 * Filters the given list in place and returns that same list. Children are filtered first. A
	 * node stays if it still has children, or if its text contains the search text
	 * (case-sensitive). For example, for parent "Order" with leaves "Amount" and "Qty" and search
	 * "Am", Qty is removed and Order stays. If every child is removed, the parent is then judged
	 * by its own text.
	 */
	private List<TreeNode> getContains(List<TreeNode> childrens,String searchText){
		List<TreeNode> results=childrens;
		for(Iterator<TreeNode> iterator=results.iterator();iterator.hasNext();){
			TreeNode treeNode=iterator.next();
			if(CollectionUtils.isNotEmpty(treeNode.getChildren())){
				treeNode.setChildren(getContains(treeNode.getChildren(),searchText));
			}
			if(CollectionUtils.isEmpty(treeNode.getChildren())){
				if(!treeNode.getText().contains(searchText)){
					iterator.remove();
				}
			}		
		}
		return results;
	}
}
