/*
 * Keeps the "fields" entry grid of a bill-data MQ form in sync with the chosen integration
 * object's properties, and fills in a default name and number when a message queue is picked.
 * Auto-fill runs in two steps: afterDoOperation asks for confirmation, and confirmCallBack then
 * rebuilds every row from the metadata schema. Double-clicking the field column opens a property
 * picker, and closedCallBack copies its selection back into the grid. Choosing a message queue
 * appends a random suffix to that queue's number and name, retrying until the number is unused.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.BatchSelectorsUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

public class AbstractBillDataFormPlugin extends AbstractMqFormPlugin implements ClickListener, CellClickListener {

	private static final String NUMBER = "number";

	private static final String DATA_TYPE = "data_type";
	/**
	 * Serves as both the operation key and the confirm callback id, which is how confirmCallBack
	 * recognises the answer to the dialog raised in afterDoOperation.
	 */
	private static final String OP_AUTO_FILL = "auto_fill";
	
	
	private static final String FIELD = "field";
	public static final String FIELDS_ENTRY = "fields";
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Double-clicks on the field column are handled through the grid's cell listener
		// registered below, which routes them to cellDoubleClick.
		addClickListeners(FIELD);
		EntryGrid selectors = this.getView().getControl(FIELDS_ENTRY);
		selectors.addCellClickListener(this);
	}
	
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		//自动填充
		if ( OP_AUTO_FILL.equals(operateKey)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_AUTO_FILL, this);
			this.getView().showConfirm(ResManager.loadKDString("自动填充将覆盖已选择字段，确认继续？", "AbstractBillDataFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
			return;
		} 
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		// Only a Yes answer to the auto-fill dialog acts; any other answer or callback id is left
		// to the parent class.
		if (MessageBoxResult.Yes == result 
				&& OP_AUTO_FILL.equals(messageBoxClosedEvent.getCallBackId())) {
			// A value of 0 means no integration object is selected yet, so there is no schema to
			// read.
			long metaId = D.l(getModel().getValue("meta_data_id"));
			if(metaId != 0L) {
				autoFillFields(metaId);
			}else {
			    this.getView().showTipNotification(ResManager.loadKDString("请先选择集成对象!", "AbstractBillDataFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			}
			return;	
		} 
		
	}
	
	private void autoFillFields(long metaId) {
		DynamicObjectCollection fieldEntries = getModel().getDataEntity(true).getDynamicObjectCollection(FIELDS_ENTRY);
		// Clearing first makes the grid mirror the schema exactly; manual selections and
		// descriptions are lost.
		fieldEntries.clear();
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
		DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
		for (DynamicObject item : properties) {
			String dataType = item.getString(DATA_TYPE);
			// Properties typed ENTRIES are skipped, so a schema with three properties, one of them
			// ENTRIES, yields two rows.
			if("ENTRIES".equals(dataType)) {
				continue;
			}
			DynamicObject entry = fieldEntries.addNew();
			entry.set(FIELD, item.getString("prop_name"));
			entry.set(DATA_TYPE, dataType);
			entry.set("description", item.getString("prop_label"));
		}
		// The collection was changed directly on the data entity, so the grid must be redrawn
		// explicitly.
		getView().updateView(FIELDS_ENTRY);
		
	}



	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		@SuppressWarnings("unchecked")
		Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
		// Return data is null when the picker closes without a selection, and the rows then stay
		// as they are.
		if(returnData == null) {
			return;
		}
		if ("get_property".equals(action)) {
			BatchSelectorsUtil.setReturnListValues(getView(), returnData, FIELDS_ENTRY, FIELD, "description", DATA_TYPE);
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Acts only on a single-row change that sets a queue; clearing the field leaves the name
		// and number untouched.
		if (name.equals("message_queue") && e.getChangeSet().length == 1
				&& e.getChangeSet()[0].getNewValue() != null) {
			// The entity type name of the selected queue object serves as the form id when that
			// queue is reloaded below.
			String formId = (((DynamicObject) e.getChangeSet()[0].getNewValue()).getDataEntityType()
					.getName());
			generateDefaultValue(formId);
		}
	}

	/**
	 * 生成名称和编码
	 * */
	private void generateDefaultValue(String formId) {
		Object messageQueueId = getModel().getValue("message_queue_id");
		// A missing or 0 queue id leaves the current name and number unchanged.
		if (messageQueueId == null || Long.parseLong(messageQueueId.toString()) == 0) {
			return;
		}
		DynamicObject messageQueue = BusinessDataServiceHelper.loadSingleFromCache(messageQueueId, formId);
		String name = messageQueue.getString("name");
		String number = messageQueue.getString(NUMBER);
		
		final String randVarName = getAndCheckVarName(number);
		// With queue number "Q1", name "Queue" and suffix "GX", the fields become "Q1_GX" and
		// "Queue_GX".
		number = number + "_" + randVarName;
		name = name + "_" + randVarName;
		getModel().setValue("name", name);
		getModel().setValue("number", number);
	}
	
	/**
	 * 检查当前变量名未被使用
	 * */
	private String getAndCheckVarName(String number) {
		String randVarName = getRandVarName();
		String candidateNumber = number + "_" + randVarName;
		// Only the candidate number is checked against existing records of the current form's
		// entity, and each collision draws a fresh suffix. The name reuses the same suffix without
		// any check of its own.
		while(QueryServiceHelper.exists(getModel().getDataEntityType().getName(), QFilterUtil.builder().put(NUMBER, "=", candidateNumber).build())) {
			randVarName = getRandVarName();
			candidateNumber = number + "_" + randVarName;
		}
		return randVarName;
	}

	private String getRandVarName() {
		String name = Hash.mur16(UUID.randomUUID());
		char c = name.charAt(0);
		// 首字符为数字时转换为字母
		if (c < 'A') {
			name = (char) (c + 23) + name.substring(1);
		}
		return name;
	}


	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		
	}
	
	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		// The picker needs the integration object's id, so the double-click is refused with a
		// five-second tip until one is chosen.
		long metaId = this.getModel().getDataEntity().getLong("meta_data_id");
		if (metaId == 0L) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择集成对象", "AbstractBillDataFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]),
					Integer.valueOf(5000));
			return;
		}
		
		String fieldKey = evt.getFieldKey();
		if(FIELD.equals(fieldKey)) {
			Map<String, Object> param = new HashMap<>(3);
			param.put("id", metaId);
			param.put("$type", fieldKey);
			// The picker receives the metadata id, the column key and the clicked row. Its result
			// returns to closedCallBack under the action id "get_property".
			param.put("$row", evt.getRow());
			FormOpener.showForm(this, "isc_sf_field_slected", ResManager.loadKDString("选择对象属性", "AbstractBillDataFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), param, "get_property");
		}
	}

}
