/*
 * Backs the export-record form: the download operation passes the record id to ExportUtil.export
 * and shows any failure in the view, and the diff-compare operation opens a comparison for one
 * resource row. For that comparison, showDiff takes the single selected row of main_resources,
 * reads that entry's stored content and type from t_iscb_res_pkg_export_mr, loads the matching
 * local record, and shows local data as old and packaged content as new. Row clicks on the grid
 * are also recorded in the page cache under the grid key.
 */
package kd.isc.iscb.formplugin.resource.packages;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.resource.packages.ExportUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

/**
 * 导出记录表单。查看主明细表每一行资源内容与本地数据的差异。
 */
public class PackagesExportFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

	/**
	 * The plugin registers itself on the main_resources grid so that entryRowClick runs on every
	 * row click.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		((EntryGrid) getView().getControl("main_resources")).addRowClickListener(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		if ("download".equals(key)) {
			try {
				// Throwable is caught, not only Exception, so any failure during export reaches
				// the user as an error message instead of leaving the operation.
				ExportUtil.export(D.l(getModel().getValue("id")), getView());
			} catch (Throwable t) {
				FormOpener.showErrorMessage(getView(), t);
			}
		} else if ("main_res_diff_comp".equals(key)) {
			showDiff();
		}
	}

	private void showDiff() {
		EntryGrid entryGrid = getView().getControl("main_resources");
		int[] rows = entryGrid.getSelectRows();
		// Exactly one selected row is required; with zero or several rows a tip is shown for 1500
		// ms and nothing is compared.
		if (rows.length != 1) {
			getView().showTipNotification(ResManager.loadKDString("只能选择一行资源与其历史版本比较。",
					"PackagesExportFormPlugin_1", "isc-iscb-platform-formplugin"), 1500);
			return;
		}
		// The row compared is the one selected, whether it was ticked or clicked.
		int row = rows[0];
		// The entry row's id is the key of the stored export content for that resource.
		long entryId = D.l(getModel().getEntryRowEntity("main_resources",row).get("id"));
		String sql = "SELECT fcontent_tag,ftype FROM t_iscb_res_pkg_export_mr WHERE fentryid = ?";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// The entry id is bound as a BIGINT parameter, and the query is expected to yield the
			// one row for that entry.
			DataRow data = DbUtil.executeRow(cn, sql, Collections.singletonList(entryId), Collections.singletonList(Types.BIGINT));
			// fcontent_tag holds the packaged resource as JSON; the cast assumes its top level is
			// a JSON object.
			Map<String, Object> res = (Map<String, Object>) Script.parseJson((String) data.get("fcontent_tag"));
			String entity = D.s(data.get("ftype"));
			// The id string from the packaged content is converted into a primary key of the right
			// type for the entity named by ftype, so the local record can be loaded.
			Object id = FileResourceUtil.parseResPK(D.s(res.get("id")), entity);
			DynamicObject localRecord = BusinessDataServiceHelper.loadSingle(id, entity);
			Map<String, Object> local = DynamicObjectUtil.object2Map(localRecord);
			// Argument order fixes the sides: the local record is the old side and the packaged
			// content the new side.
			FormOpener.showDiffComp(this, entity, local,
					ResManager.loadKDString("本地内容（旧）",
							"PackagesExportFormPlugin_2", "isc-iscb-platform-formplugin"),
					res,
					ResManager.loadKDString("资源内容（新）",
							"PackagesExportFormPlugin_3", "isc-iscb-platform-formplugin"));
		} finally {
			// The connection is closed in finally, so it is released even if parsing, loading or
			// opening the diff throws.
			DbUtil.close(cn);
		}
	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		EntryGrid entryGrid = (EntryGrid) e.getSource();
		int row = e.getRow();
		String entryKey = entryGrid.getKey();
		// The last row clicked, stored as a string under the grid key.
		getPageCache().put(entryKey, String.valueOf(row));
	}
}
