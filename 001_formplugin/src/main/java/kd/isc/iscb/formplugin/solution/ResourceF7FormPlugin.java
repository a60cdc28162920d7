/*
 * Runs a resource picker dialog with a tree of resource entity types, a bill list that shows the
 * records of the focused type, and a selected-rows list. Each row the user selects is remembered
 * in the page cache under its primary key, mapped to the type that was focused when it was picked.
 * On the OK button the selection is checked against a row limit, every row is tagged with its
 * remembered type as form id, and the rows are returned to the parent view before the dialog
 * closes. A search box narrows the list by number or name.
 */
package kd.isc.iscb.formplugin.solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;

public class ResourceF7FormPlugin extends AbstractFormPlugin
		implements TreeNodeClickListener, ListRowClickListener,
		F7SelectedListRemoveListener, SearchEnterListener {

	private static final String KEY_TREE = "treeviewap";
	private static final String KEY_LIST = "billlistap";
	private static final String KEY_SELECTED_LIST = "f7selectedlistap";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList billList = this.getControl(KEY_LIST);
		// The list starts on isc_data_copy, the first type in the tree, so list and focused node
		// agree on first show.
		billList.setBillFormId("isc_data_copy");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = this.getView().getControl(KEY_TREE);
		treeView.addTreeNodeClickListener(this);
		BillList list = this.getControl(KEY_LIST);
		list.addListRowClickListener(this);
		// Select-all is turned off so rows are added only by clicks, which is where their type
		// gets recorded.
		list.setSelectedAll(false);
		F7SelectedList f7 = this.getControl(KEY_SELECTED_LIST);
		f7.addF7SelectedListRemoveAllListener(this);
		f7.addF7SelectedListRemoveListener(this);
		this.addClickListeners("btnok");
		final Search search = this.getControl("searchap");
		search.addEnterListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The "initialized" flag in the page cache keeps the tree from being rebuilt and refocused
		// when data is bound again.
		if (!D.x(this.getPageCache().get("initialized"))) {
			initTree();
		}
	}

	private void initTree() {
		final TreeView treeView = this.getView().getControl(KEY_TREE);
		treeView.deleteAllNodes();
		// Single selection keeps exactly one type focused, which listRowClick reads as the type of
		// the clicked rows.
		treeView.setMulti(false);

		final TreeNode root = new TreeNode("",
				"ROOT",
				ResManager.loadKDString("资源类别", "ResourceF7FormPlugin_0",
						"isc-iscb-platform-formplugin", new Object[0]));

		root.setExpend(true);

		final List<TreeNode> nodes = getChildrenNodes();
		root.setChildren(nodes);

		treeView.addNode(root);
		treeView.setRootVisible(false);
		treeView.expand("ROOT");
		// 默认 focus 第一个子节点
		treeView.focusNode(nodes.get(0));
		this.getPageCache().put("initialized", "true");
	}

	private List<TreeNode> getChildrenNodes() {
		final List<TreeNode> nodes = new ArrayList<>(24);
		// The order of this list fixes the order of the tree nodes; each caption is the entity's
		// display name in the current locale.
		List<String> list = Arrays.asList("isc_data_copy",
				"isc_data_copy_trigger", "isc_service_flow", "iscx_resource",
				"iscx_data_flow_trigger", "isc_connection_type", "isc_data_source", "isc_value_conver_rule",
				"isc_metadata_schema", "isc_custom_function", "isc_apic_by_meta_schema", "isc_apic_by_dc_schema",
				"isc_apic_by_dc_trigger", "isc_apic_by_vc", "isc_apic_by_sf", "isc_apic_webapi",
				"isc_apic_for_external_api", "isc_apic_script", "isc_apic_mservice", "isc_mq_subscriber",
				"isc_mq_publisher", "isc_mq_bill_data_pub", "isc_mq_bill_data_sub", "isc_call_api_by_evt",
				"isc_call_api_by_timer", "isc_call_api_by_mq", "isc_data_comp");

		for (String entity : list) {
			nodes.add(new TreeNode("ROOT",
					entity,
					EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue()));
		}
		return nodes;
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = evt.getNodeId().toString();
		BillList billList = this.getControl(KEY_LIST);
		// Any child node switches the list to the entity whose number is the node id; the hidden
		// root falls back to isc_data_copy.
		if (!"ROOT".equals(nodeId)) {
			billList.changeBillFormId(nodeId);
		} else {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("不能选择根节点，已自动切换到第一个子节点",
									"ResourceF7FormPlugin_1",
									"isc-iscb-platform-formplugin", new Object[0]));
			billList.changeBillFormId("isc_data_copy");
			TreeView treeView = this.getView().getControl(KEY_TREE);
			TreeNode node = new TreeNode("ROOT", "isc_data_copy",
					ResManager.loadKDString("服务流程", "ResourceF7FormPlugin_2",
							"isc-iscb-platform-formplugin", new Object[0]));
			node.setCheckable(false);
			treeView.focusNode(node);
		}

	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		BillList list = this.getControl(KEY_LIST);
		ListSelectedRowCollection rows = list.getSelectedRows();
		TreeView treeView = this.getView().getControl(KEY_TREE);
		String nodeId = treeView.getTreeState().getFocusNodeId();
		// A root focus is treated as isc_data_copy, matching the fallback in treeNodeClick.
		nodeId = "ROOT".equals(nodeId) ? "isc_data_copy" : nodeId;
		for (ListSelectedRow row : rows) {
			String pk = D.s(row.getPrimaryKeyValue());
			String type = this.getPageCache().get(pk);

			// 如果之前这个id被记录过，就不覆盖之前的了
			if (D.s(type) == null) {
				this.getPageCache().put(pk, nodeId);
			}
		}
	}

	@Override
	public void RemoveClick(F7SelectedListRemoveEvent event) {
		Object param = event.getParam();
		BillList list = this.getControl(KEY_LIST);
		// With no parameter the remove-all action was used and the whole selection is cleared;
		// otherwise the parameter names the row to drop.
		if (D.s(param) == null) {
			// 去除所有时
			list.clearSelection();
		} else {
			list.restoreSelection(param.toString());
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			BillList list = this.getControl(KEY_LIST);
			// A missing, zero or negative "limit" parameter becomes 10000; with a limit of 5, six
			// selected rows show the tip and the dialog stays open.
			int limit = D.i(this.getView().getFormShowParameter()
					.getCustomParam("limit"));
			if (limit <= 0) {
				limit = 10000;
			}

			ListSelectedRowCollection rows = list.getSelectedRows();
			if (rows.size() > limit) {
				this.getView().showTipNotification(
						ResManager.loadKDString("选择行数不能大于%s。",
								"ResourceF7FormPlugin_3",
								"isc-iscb-platform-formplugin", new Object[] { limit }));
			} else {
				setReturnData(rows);
			}
		}
	}

	private void setReturnData(ListSelectedRowCollection rows) {
		// 为每行设置其所属的实体
		for (ListSelectedRow row : rows) {
			String entity = this.getPageCache()
					.get(D.s(row.getPrimaryKeyValue()));
			// The form id comes from the type recorded in listRowClick, so the parent can tell
			// which entity each returned row belongs to.
			row.setFormID(entity);
		}

		this.getView().returnDataToParent(rows);
		this.getView().invokeOperation("close");
	}

	@Override
	public void search(SearchEnterEvent evt) {
		String text = D.s(evt.getText());
		BillList list = this.getControl(KEY_LIST);
		if (text != null) {
			// The text is matched as a substring of either number or name, e.g. "abc" becomes
			// "%abc%".
			final QFilter filter = new QFilter("number", "like", "%" + text + "%")
					.or(new QFilter("name", "like", "%" + text + "%"));
			list.addSetFilterListener((event) -> event.getQFilters().add(filter));
			list.refresh();
		} else {
			// Empty search text refreshes the list without adding a filter.
			list.refresh();
		}
	}

}
