package kd.isc.iscb.formplugin.mq;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.mq.EntityEventRouter;
import kd.isc.iscb.util.dt.D;

/**
 * 实体数据-订阅方案
 */
public class BillDataSubscribeListPlugin extends AbstractListPlugin{
	
	private static final String ISC_MQ_BILL_DATA_SUB = "isc_mq_bill_data_sub";

	/**
	 * Left empty, so no checks run before subscription operations.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {		
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		try {
			// Nothing runs unless the operation succeeded. Only the ids that succeeded are
			// exported.
			if (null == evt.getOperationResult() 
					|| !evt.getOperationResult().isSuccess()) {
				return;
			}
			String operationKey = evt.getOperateKey();
			List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
			if (operationKey.equalsIgnoreCase("exportschema")) {
				ExportUtil.exportDts(this, pkIds, ISC_MQ_BILL_DATA_SUB);
			} else if (operationKey.equalsIgnoreCase("importschema")) {
				FormOpener.openImportForm(this, this.getView(), ISC_MQ_BILL_DATA_SUB);
				// Import, enable, disable and delete all change subscription plans, so the router
				// cache is cleared to pick them up; an import's plans are saved once its form closes,
				// where closedCallBack clears it again.
				EntityEventRouter.clearCache();
			} else if (operationKey.equalsIgnoreCase("exportzip")) {
				ExportUtil.exportZip(this, evt, ISC_MQ_BILL_DATA_SUB);
			} else if ("enable".equals(operationKey) || "disable".equals(operationKey) || "delete".equals(operationKey)) {
				EntityEventRouter.clearCache();
			}
		} catch (Exception e) {
			throw D.e(e);
		}		
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		FormOpener.showTabView(this, ISC_MQ_BILL_DATA_SUB, args );
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// The export task's close callback and the import form's closing are handled here. Other
		// actions pass through to the parent class.
		if (StringUtils.equals(evt.getActionId(), "iscExportTaskCloseCallBack")) {
			ExportUtil.iscExportTaskCallBack(this, evt.getReturnData());
			return;
		}
		if (StringUtils.equals(evt.getActionId(), "importschema")) {
			EntityEventRouter.clearCache();
		}
	}

}
