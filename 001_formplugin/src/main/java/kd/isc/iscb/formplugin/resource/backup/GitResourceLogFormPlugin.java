/*
 * Shows Git commit log rows supplied by the caller and compares them. The rows come from the
 * "data" custom parameter as maps whose keys are field names of the entry. The "entity" custom
 * parameter names the resource type used for content lookups. The "compare" operation is cancelled
 * unless one or two rows are selected. Afterwards, one selected row is compared with the local
 * resource, and two rows have their committed contents fetched and shown side by side.
 */
package kd.isc.iscb.formplugin.resource.backup;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.resource.backup.GitlabNetUtil;

public class GitResourceLogFormPlugin extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		List<Map<String, String>> param = getView().getFormShowParameter()
				.getCustomParam("data");
		if (param != null) {
			DynamicObjectCollection entryentity = getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			// Clearing first ensures the grid holds exactly the rows passed in.
			entryentity.clear();
			for (Map<String, String> map : param) {
				DynamicObject row = entryentity.addNew();
				for (Map.Entry<String, String> item : map.entrySet()) {
					// Each key must match a field of entryentity. The compare step later reads pk,
					// commit_id and created_at from these rows.
					row.set(item.getKey(), item.getValue());
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate oper = (AbstractOperate) args.getSource();
		String key = oper.getOperateKey();
		if ("compare".equals(key)) {
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] rows = entryGrid.getSelectRows();
			// Zero selected rows or more than two both cancel the operation with a tip.
			if (rows.length < 1 || rows.length > 2) {
				String tips = ResManager.loadKDString("请选择一条或者两条数据再对比", "GitResourceLogFormPlugin_1",
						"isc-iscb-platform-formplugin", new Object[] {});
				getView().showTipNotification(tips);
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("compare".equals(args.getOperateKey())) {
			String entity = getView().getFormShowParameter().getCustomParam("entity");
			DynamicObjectCollection entryentity = getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			// Selection indexes point into entryentity in the order the rows were filled. Counts
			// other than one or two do nothing here.
			if (selectRows.length == 1) {
				DynamicObject row = entryentity.get(selectRows[0]);
				// 对比本地与远端
				Util.showCompareLocalAndGit(this, entity, row.getString("pk"), row.getString("commit_id"));
			} else if (selectRows.length == 2) {
				DynamicObject row1 = entryentity.get(selectRows[0]);
				DynamicObject row2 = entryentity.get(selectRows[1]);
				// 对比两个GIT版本
				String row1Content = GitlabNetUtil.queryFileContent(entity, row1.getString("pk"),
						row1.getString("commit_id"));
				String row2Content = GitlabNetUtil.queryFileContent(entity, row2.getString("pk"),
						row2.getString("commit_id"));
				// Both commit contents are turned into maps by Util.getMainResMap before diffing,
				// and each side is labelled with its created_at value.
				Map<String, Object> row1Map = Util.getMainResMap(row1Content);
				Map<String, Object> row2Map = Util.getMainResMap(row2Content);
				FormOpener.showDiffComp(this, entity, row1Map, row1.getString("created_at"), row2Map,
						row2.getString("created_at"));
			}
		}
	}
}
