/*
 * Backs the edit form of a message-queue publisher: it keeps the custom parameter field in step
 * with the selected queue server, opens a JSON editor for that field and checks the record before
 * save. The "type" of the server in the "group" reference selects a factory from FactoryManager.
 * That factory decides whether custom parameters are allowed and which defaults seed the editor.
 * The static checkInnerRabbitNumber is also called by the subscriber form, so both forms apply the
 * same numbering rule to internal queues.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mq.support.QueueManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 消息队列-消息发布者
 * 
 */
public class MessagePublisherFormPlugin extends AbstractMqFormPlugin {

    private static final String TYPE = "type";
    private static final String DATA_STRUCTURE = "data_structure";
    private static final String DATA_STRUCTURE_ID = "data_structure_id";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after data binding, so a loaded record whose server does not accept custom
        // parameters has the field disabled and cleared at once.
        setCustomParam();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"custom_config"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if ("custom_config".equals(c.getKey())) {
            // The merged configuration is sent as pretty-printed JSON, and closedCallBack matches
            // the action id "getCustomParam" to take the edited result back.
            Map<String, Object> config = getConfig();
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("configuration", Json.toString(config, true));
            param.put("edit", true);
            String caption = ResManager.loadKDString("自定义参数配置", "MessageSubscriberFormPlugin_1", "isc-iscb-platform-formplugin");
            FormOpener.showForm(this, "isc_param_custom_config", caption, param, "getCustomParam");
        }
    }

    /**
     * With nothing stored, the server type's defaults are returned as they are; otherwise stored
     * values win, e.g. stored {"a":1} with defaults {"a":0,"b":2} gives {"a":1,"b":2}.
     */
    private Map<String, Object> getConfig() {
        String configValue = D.s(getModel().getValue("custom_config"));
        Map<String, Object> defaultConfig = getDefaultConfig();
        if (StringUtil.isEmpty(configValue)) {
            return defaultConfig;
        }
        Map<String, Object> configItems = (Map<String, Object>) Json.toObject(configValue);
        // The type's default keys that the stored configuration lacks are added to it.
        for (Map.Entry<String, Object> item : defaultConfig.entrySet()) {
            configItems.putIfAbsent(item.getKey(), item.getValue());
        }
        return configItems;
    }

    private Map<String, Object> getDefaultConfig() {
        DynamicObject server = this.getModel().getDataEntity(true).getDynamicObject("group");
        // The linked server's "type" string selects the factory; a result that is not a
        // MessageQueueServerFactory yields an empty, unmodifiable map, so the editor opens with no
        // entries.
        Object factory = FactoryManager.get(server.getString("type"));
        if (factory instanceof MessageQueueServerFactory) {
            MessageQueueServerFactory mqFactory = (MessageQueueServerFactory) factory;
            return mqFactory.getDefaultConfig();
        }
        return Collections.emptyMap();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("getCustomParam".equals(evt.getActionId()) && evt.getReturnData() != null) {
            // Only a non-empty JSON object is accepted; the raw returned value, not the parsed
            // map, is written back, and an empty result keeps the previous configuration.
            Map<String, Object> returnMap = (Map<String, Object>) Json.toObject(evt.getReturnData().toString());
            if (returnMap != null && !returnMap.isEmpty())
                getModel().setValue("custom_config", evt.getReturnData());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof Save) {
            // When the inherited checkEnable returns true, the remaining save checks are skipped.
            if (checkEnable("isc_mq_publisher", e))
                return;
            Object serverId = getModel().getValue("group_id");
            String number = D.s(getModel().getValue("number"));
            if(checkInnerRabbitNumber(this.getView(), e, serverId, number)) {
            	return ;
            }
            // D.l gives 0 when no structure is set; this branch only shows a 1.5-second tip and
            // does not cancel the save.
            long dataStructureId = D.l(getModel().getValue(DATA_STRUCTURE_ID));
            if (dataStructureId == 0l) {
                getView().showTipNotification(ResManager.loadKDString("数据结构未选择!", "MessagePublisherFormPlugin_0", "isc-iscb-platform-formplugin"), 1500);
            }
        }
    }
    
    /**
     * 内部消息队列 编码需要检查
     */
    public static boolean checkInnerRabbitNumber(IFormView view, BeforeDoOperationEventArgs e, Object serverId, String number) {
    	// Returns true after cancelling the operation when the number is rejected, and callers
    	// then stop their own checks; servers whose type is not "InternalRabbit" pass with false.
    	DynamicObject server = BusinessDataServiceHelper.loadSingle(serverId, "isc_mq_server", "type");
    	
    	if("InternalRabbit".equals(server.getString("type"))) {
    		if(!number.contains(".")) {
    			view.showTipNotification(ResManager.loadKDString("编码格式为：region.queue !", "MessagePublisherFormPlugin_1", "isc-iscb-platform-formplugin"), 1500);
    			e.setCancel(true);
    			return true;
    		}else {
    			// The limit of 2 splits at the first dot only, so "a.b.c" becomes region "a" and
    			// queue "b.c".
    			String[] topics = number.split("\\.", 2);
    			
    			// The queue must already be registered in QueueManager under that region and name;
    			// otherwise the save is cancelled with a 3-second tip that names the full number.
    			if(QueueManager.get(topics[0], topics[1]) == null) {
    				view.showTipNotification(String.format(ResManager.loadKDString("%s 消息队列不存在，请输入一个已经存在的内部队列，队列信息、数据格式及注意事项请联系目标单所在部门，或二次开发提供（通常应该是由项目的二次开发实现消息的消费者，并完成消息队列在平台中的注册）。", "MessagePublisherFormPlugin_3", "isc-iscb-platform-formplugin"), number), 3000);
    				e.setCancel(true);
        			return true;
    			}
    		}
    	}
    	return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if (DATA_STRUCTURE.equals(property)) {
            // The data source follows the chosen structure's "group_id", and clearing the
            // structure clears the data source.
            DynamicObject dataStructure = (DynamicObject) this.getModel().getValue(DATA_STRUCTURE);
            if (dataStructure == null) {
                this.getModel().setValue("data_source", null);
                return;
            }
            Object dsId = dataStructure.get("group_id");
            this.getModel().setValue("data_source", dsId);
        } else if("group".equals(property)){
            // Changing the server re-evaluates whether custom parameters are allowed.
            setCustomParam();
        }
    }

    private void setCustomParam(){
        DynamicObject server = this.getModel().getDataEntity(true).getDynamicObject("group");
        // Without a server there is no factory to consult, so the field is disabled and emptied.
        if(server == null){
            getView().setEnable(Boolean.FALSE, "custom_config");
            this.getModel().setValue("custom_config", null);
        } else {
            Object factory = FactoryManager.get(server.getString("type"));
            // A factory that is not a MessageQueueServerFactory leaves the field's state and value
            // untouched; a factory that refuses custom parameters also has the stored value
            // dropped.
            if (factory instanceof MessageQueueServerFactory) {
                MessageQueueServerFactory mqFactory = (MessageQueueServerFactory) factory;
                getView().setEnable(mqFactory.supportCustomParam(), "custom_config");
                if(!mqFactory.supportCustomParam()){
                    getModel().setValue("custom_config", null);
                }
            }
        }
    }
}
