/*
 * Drives the list of entity-data publish plans. Enabling plans attaches entity event triggers on
 * each plan's data source connection, and disabling them detaches those triggers. Both happen in
 * beforeDoOperation, so any exception cancels the operation and shows an error. Enabled plans
 * cannot be modified until they are disabled. After a successful operation, export, import and
 * event-log keys are dispatched to helper utilities, and the export task's close callback is
 * routed back to ExportUtil.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Modify;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.EventLogUtil;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 实体数据-发布方案
 */
public class BillDataPublishListPlugin extends AbstractListPlugin {

	/**
	 * Entity name shared by loading, exporting, importing and opening publish plans.
	 */
	private static final String ISC_MQ_BILL_DATA_PUB = "isc_mq_bill_data_pub";

	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		ListSelectedRowCollection dataCollection = evt.getListSelectedData();
		// Runs only for real operations with at least one selected row; otherwise nothing is
		// checked.
		if ((evt.getSource() instanceof AbstractOperate) && dataCollection.size() > 0) {
			AbstractOperate operate = (AbstractOperate) evt.getSource();
			String operateKey = operate.getOperateKey();
			try {
				if ("exportzip".equals(operate.getOperateKey()) || "exportschema".equals(operate.getOperateKey())) {

					// An export of more than 100 selected rows leaves here without cancelling the
					// operation.
					if (dataCollection.size() > 100) {
						return;
					}
				}
				if (operateKey.equalsIgnoreCase("enable")) {
					// Triggers are attached before the platform saves the enable. If attaching
					// throws, the catch below cancels the operation, so the plan is not marked
					// enabled.
					Object[] primaryKeyValues = dataCollection.getPrimaryKeyValues();
					MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ISC_MQ_BILL_DATA_PUB);
					DynamicObject[] listeners = BusinessDataServiceHelper.load(primaryKeyValues, dataEntityType);
					submit(listeners);
				} else if (operateKey.equalsIgnoreCase("disable")) {
					Object[] primaryKeyValues = dataCollection.getPrimaryKeyValues();
					MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ISC_MQ_BILL_DATA_PUB);
					DynamicObject[] listeners = BusinessDataServiceHelper.load(primaryKeyValues, dataEntityType);
					cancel(listeners);
				} else if ("modify".equals(operateKey)) {
					// Modify checks only the focused row, not every selected row.
					ListSelectedRow listFocusRow = ((Modify) evt.getSource()).getListFocusRow();
					Object pk = listFocusRow.getPrimaryKeyValue();
					DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(pk, ISC_MQ_BILL_DATA_PUB,
							"id,enable");
					// An enable flag of "1" blocks editing until the plan is disabled.
					if (plan.getString("enable").equalsIgnoreCase("1")) {
						this.getView().showTipNotification(ResManager.loadKDString("方案启用中，请先禁用后修改。",
								"BillDataPublishListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
						evt.setCancel(true);
					}
				}
			} catch (Exception e) {
				// Any failure above cancels the operation and shows the error.
				evt.setCancel(true);
				FormOpener.showErrorMessage(this.getView(), e);
			}
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		try {
			// Failed or result-less operations skip all follow-up actions.
			if (null == evt.getOperationResult() 
					|| !evt.getOperationResult().isSuccess()) {
				return;
			}
			String operationKey = evt.getOperateKey();
			// Only primary keys that succeeded are passed on to the schema export.
			List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
			if (operationKey.equalsIgnoreCase("exportschema")) {
				ExportUtil.exportDts(this, pkIds, ISC_MQ_BILL_DATA_PUB);
			} else if (operationKey.equalsIgnoreCase("importschema")) {
				FormOpener.openImportForm(this, this.getView(), ISC_MQ_BILL_DATA_PUB);
			} else if (operationKey.equalsIgnoreCase("exportzip")) {
				ExportUtil.exportZip(this, evt, ISC_MQ_BILL_DATA_PUB);
			} else if ("view_evt_que".equals(operationKey)) {
				EventLogUtil.showEventLogList(this, "E", FormOpener.getSelectedId(this, evt));
			}
		} catch (Exception e) {
			// Any exception from the helpers is rethrown through D.e.
			throw D.e(e);
		}
	}

	/**
	 * Plans are processed in array order, and an exception stops the loop, so plans handled before
	 * it stay detached.
	 */
	public static void cancel(DynamicObject[] listeners) {
		for (DynamicObject listener : listeners) {
			detachEvents(listener);
		}
	}

	private static void detachEvents(DynamicObject listener) {
		// The plan's metadata supplies both the entity full name and group_id, which leads to the
		// data source and its dblink_id connection.
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(listener.getLong("meta_data_id"),
				"isc_metadata_schema");
		String entity = meta.getString("full_name");
		long listenerId = listener.getLong("id");
		long dataSourceId = meta.getLong("group_id");
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
		// try-with-resources closes the connection even when detaching throws.
		try (ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"))) {
			String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
			cn.getFactory().detachEvents(cn, iscHub, EventBindingUtil.TriggerType.EntityEventTrigger, listenerId,
					entity);
		}
	}

	public static void submit(DynamicObject[] listeners) {
		// As with cancel, a failure stops the loop, and the plans processed before it keep their
		// attached triggers.
		for (DynamicObject listener : listeners) {
			attachEvents(listener);
		}
	}

	private static void attachEvents(DynamicObject listener) {
		String storedEvents = D.s(listener.get("events"));
		// Stored events are a comma-separated string, so "a,b" becomes ["a", "b"]; no stored value
		// gives an empty array.
		String[] events = storedEvents == null ? new String[0] : storedEvents.split(",");
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(listener.getLong("meta_data_id"),
				"isc_metadata_schema");
		String entity = meta.getString("full_name");
		long listenerId = listener.getLong("id");
		// The required-field map is built from the plan and schema before the connection is
		// opened.
		Map<String, Object> requires = prepareRequires(listener, meta);
		long dataSourceId = meta.getLong("group_id");
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
		try (ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"))) {
			String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
			cn.getFactory().attachEvents(cn, iscHub, EventBindingUtil.TriggerType.EntityEventTrigger, listenerId,
					entity, events, requires);
		}
	}

	/**
	 * 收集主键字段和已选字段（含分录字段）
	 */
	private static Map<String, Object> prepareRequires(DynamicObject listener, DynamicObject meta) {
		// Every value is 1, and a field listed twice simply overwrites the same key.
		Map<String, Object> requires = new HashMap<>();
		for (DynamicObject prop : meta.getDynamicObjectCollection("prop_entryentity")) {
			// Primary key properties are always required, even when the plan selects none.
			if (D.x(prop.get("is_primary_key"))) {
				requires.put(prop.getString("prop_name"), 1);
			}
		}
		for (DynamicObject row : listener.getDynamicObjectCollection("fields")) {
			String field = D.s(row.getString("field"));
			// Rows whose field D.s turns into null are skipped.
			if (field != null) {
				if (field.indexOf('.') < 0) {
					requires.put(field, 1);
					continue;
				}
				// A dotted entry field such as "entry.qty" is split into ["entry", "qty"] and
				// handed to SQLUtil.addEntryProperty.
				SQLUtil.addEntryProperty(requires, field.split("\\."));
			}
		}
		return requires;
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		FormOpener.showTabView(this, ISC_MQ_BILL_DATA_PUB, args);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Only the export task's close callback is handled here; other action ids get only the
		// parent's handling.
		if (StringUtils.equals(evt.getActionId(), "iscExportTaskCloseCallBack")) {
			ExportUtil.iscExportTaskCallBack(this, evt.getReturnData());
			return;
		}
	}

}
