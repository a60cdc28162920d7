/*
 * List-page handler for data comparison schemes (isc_data_comp). After an operation it runs a
 * comparison on the selected scheme, opens its execution records, or exports or imports schemes.
 * Clicking a row's link opens that scheme in a tab, and closedCallBack passes the result of an
 * export task back to ExportUtil.
 */
package kd.isc.iscb.formplugin.comp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.CompareUtil;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;

public class DataCompListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operationKey = args.getOperateKey();
        if (operationKey.equalsIgnoreCase("exec_comp")) {
            // 对选中的比较方案直接执行比较操作
            Object pk = FormOpener.getSelectedId(this, args);
            // Nothing is loaded or compared when no scheme id is obtained from the selection.
            if (pk != null) {
                DynamicObject compSetting = BusinessDataServiceHelper.loadSingle(pk, "isc_data_comp");
                CompareUtil.comp(this, compSetting);
            }
        } else if (operationKey.equalsIgnoreCase("comp_result")) {
            // 查看执行结果，打开执行记录列表
            FormOpener.showList(this, "isc_data_comp_exe", "data_comp", args);
        }
        else if ("exportschema".equalsIgnoreCase(operationKey)) {
			// Only the ids whose operation succeeded are exported.
			List<Object> pkIds= args.getOperationResult().getSuccessPkIds();
			ExportUtil.exportDts(this,pkIds,"isc_data_comp");
		}
		else if ("exportzip".equals(operationKey)) {
			ExportUtil.exportZip(this,args,"isc_data_comp");
		}
        else if("importschema".equalsIgnoreCase(operationKey)) {
			FormOpener.openImportForm(this,this.getView(),"isc_data_comp");
		}
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link handling is cancelled, so the scheme opens only through
        // FormOpener.showTabView.
        args.setCancel(true);

        BillList sourceControl = (BillList)args.getHyperLinkClickEvent().getSource();
        ListSelectedRow selectedRow = sourceControl.getCurrentSelectedRowInfo();
        Object selectedId = selectedRow.getPrimaryKeyValue();
        
        FormOpener.showTabView(this, "isc_data_comp", selectedId);
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Return data from the export task window is handed to ExportUtil only for this action id.
		if(StringUtils.equals(evt.getActionId(),"iscExportTaskCloseCallBack")){
			ExportUtil.iscExportTaskCallBack(this,evt.getReturnData());
		}
	}
}
