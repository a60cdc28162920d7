/*
 * Drives the edit form of a message-queue subscriber with the same custom-parameter handling and
 * save checks as the publisher form, and it reuses that form's checkInnerRabbitNumber for internal
 * queue numbers. In addition, enabling or disabling a saved subscriber asks MessageQueueInitiator
 * to reset the listeners of that one record. A failure during the reset is shown to the user as an
 * error message and is not rethrown.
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
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueInitiator;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 消息队列插件
 * 
 */
public class MessageSubscriberFormPlugin extends AbstractMqFormPlugin {

    private static final String DATA_STRUCTURE = "data_structure";
    private static final String DATA_STRUCTURE_ID = "data_structure_id";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applied after binding so that a loaded record's custom parameter field already matches
        // what its server type allows.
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
            // The edited value returns through closedCallBack under the action id
            // "getCustomParam".
            Map<String, Object> config = getConfig();
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("configuration", Json.toString(config, true));
            param.put("edit", true);
            String caption = ResManager.loadKDString("自定义参数配置", "MessageSubscriberFormPlugin_1", "isc-iscb-platform-formplugin");
            FormOpener.showForm(this, "isc_param_custom_config", caption, param, "getCustomParam");
        }
    }

    /**
     * Default keys of the server type fill only the gaps in the stored JSON, so stored {"x":5}
     * with defaults {"x":1,"y":2} opens the editor with {"x":5,"y":2}; with nothing stored, the
     * defaults alone are shown.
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
        // A factory that is not a MessageQueueServerFactory yields an empty, unmodifiable map.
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
            // Only a non-empty JSON object replaces the stored value, and the unparsed return data
            // is what gets stored.
            Map<String, Object> returnMap = (Map<String, Object>) Json.toObject(evt.getReturnData().toString());
            if (returnMap != null && !returnMap.isEmpty())
                getModel().setValue("custom_config", evt.getReturnData());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        e.getSource();

        if (e.getSource() instanceof Save) {
            // If the inherited checkEnable returns true, no further save checks run.
            if (checkEnable("isc_mq_subscriber", e))
                return;
            Object serverId = getModel().getValue("group_id");
            String number = D.s(getModel().getValue("number"));
            // Internal-queue numbers that are not in the form "region.queue", or that name an
            // unregistered queue, cancel the save inside the shared check.
            if(MessagePublisherFormPlugin.checkInnerRabbitNumber(this.getView(), e, serverId, number)) {
            	return ;
            }
            long dataStructureId = D.l(getModel().getValue(DATA_STRUCTURE_ID));
            // A missing data structure, read as 0 by D.l, only produces a tip; the save goes on.
            if (dataStructureId == 0l) {
                getView().showTipNotification(ResManager.loadKDString("数据结构未选择!", "MessageSubscriberFormPlugin_0", "isc-iscb-platform-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // The key comparison ignores case, so "enable" and "disable" in any casing trigger a
        // listener reset.
        if ("enable".equalsIgnoreCase(key) || "disable".equalsIgnoreCase(key)) {
            disableStatus(null);
        }
    }

    @Override
    protected void disableStatus(DynamicObject entity) {
        long id = D.l(getModel().getValue("id"));
        // An id of 0 means the record has no saved id, so there are no listeners to reset.
        if (id != 0l) {
            try {
                // The singleton list limits the reset to this subscriber; exceptions are caught
                // and their message is shown instead of failing the operation.
                MessageQueueInitiator.resetListeners(Collections.singletonList(id));
            } catch (Exception exception) {
                getView().showMessage(ShowStackTraceUtil.getErrorMsg(exception));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if (DATA_STRUCTURE.equals(property)) {
            DynamicObject dataStructure = (DynamicObject) this.getModel().getValue(DATA_STRUCTURE);
            // Clearing the structure clears data_source; otherwise data_source takes the
            // structure's "group_id".
            if (dataStructure == null) {
                this.getModel().setValue("data_source", null);
                return;
            }
            Object dsId = dataStructure.get("group_id");
            this.getModel().setValue("data_source", dsId);
        } else if("group".equals(property)){
            setCustomParam();
        }
    }

    private void setCustomParam(){
        DynamicObject server = this.getModel().getDataEntity(true).getDynamicObject("group");
        // With no server the field is disabled and emptied; a factory that refuses custom
        // parameters clears the value, and other factory types leave the field as it is.
        if(server == null){
            getView().setEnable(Boolean.FALSE, "custom_config");
            this.getModel().setValue("custom_config", null);
        } else {
            Object factory = FactoryManager.get(server.getString("type"));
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
