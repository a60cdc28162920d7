/*
 * Runs a chat dialog that sends the user's request to the platform AI prompt service and keeps a
 * running transcript of each exchange. The request goes out together with JSON descriptions of a
 * source and a target schema and a fixed instruction text. beforeBindData builds those
 * descriptions and stores them in the page cache, along with the prompt id and a random chat
 * session id. The "ok" operation reads them back through getPromptInputMap and sends the session
 * id so the service can draw on earlier messages. The transcript lives in the page cache under
 * "message" and is copied into the "message" field; "clear" drops it.
 */
package kd.isc.iscb.formplugin.robort;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.platform.core.mapping.util.PropertyUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class SmartRobotChatFormPlugin extends AbstractFormPlugin {

    private final static Log LOG = LogFactory.getLog(SmartRobotChatFormPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initChat();
        // D.l turns the custom params into longs. An id of zero or below gives an empty
        // description from buildMetaSmartDesc.
        long sourceSchemaId = D.l(this.getView().getFormShowParameter().getCustomParam("source_schema"));
        long targetSchemaId = D.l(this.getView().getFormShowParameter().getCustomParam("target_schema"));
        String srcMetaDesc = buildMetaSmartDesc(sourceSchemaId);
        String tarMetaDesc = buildMetaSmartDesc(targetSchemaId);
        getPageCache().put("srcMetaDesc",srcMetaDesc);
        getPageCache().put("tarMetaDesc",tarMetaDesc);
        //创建Prompt
        long gaiPromptId = SmartScriptTypeEnum.DataCopyTransScriptEX.getGaiPromptId();
        getPageCache().put("gaiPromptId", D.s(gaiPromptId));
        // Each opening of the form gets a new UUID and so its own history on the service side.
        // "clear" does not remove it, so the conversation history carries on after clearing.
        getPageCache().put("chatSessionId", UUID.randomUUID().toString());
    }

    public void initChat()
    {
        this.getModel().setValue("chat", null);

    }

    private String getScene() {
        return ResManager.loadKDString("你是一个DSL生成工具，不要使用JavaScript语法，请严格根据以下提供的语法生成脚本，只需要返回生成的脚本和脚本里的注释，如果无法生成请说明原因",
                "SmartRobotChatFormPlugin_0", "isc-iscb-platform-formplugin");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        if ("ok".equals(operateKey)) {
                String inputText = getInputText();
                String chatSessionId = getPageCache().get("chatSessionId");
                // When there is no input text, a tip is shown and nothing is sent.
                if (inputText == null) {
                    getView().showTipNotification(ResManager.loadKDString("请描述您的需求", "SmartRobotChatFormPlugin_1", "isc-iscb-platform-formplugin"));
                    return;
                }
                Map<String, String> promptInputMap = getPromptInputMap();
                LOG.warn("AI调用的输入是，chatSessionId：" + chatSessionId + "\n" + Json.toString(promptInputMap, true));
                // Arguments in order: the session id, the prompt id parsed back from its cached
                // string, the user's text, and the variables map whose keys are src, tar and
                // scene.
                Map<String, Object> resp = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCallUseHistoryMsg",
                        new Object[]{chatSessionId, D.l(getPageCache().get("gaiPromptId")), inputText, promptInputMap});
                LOG.warn("AI返回的结果是：" + Json.toString(resp, true));
                afterInvokeGpt(resp);

        } else if ("clear".equals(operateKey)) {
            getPageCache().remove("requestId");
            getPageCache().remove("message");
            getModel().setValue("message", null);
            initChat();
        }
    }

    public void afterInvokeGpt(Map<String, Object> resp) {
        String text = buildRespMessage(resp);
        getModel().setValue("message", text);
        // The input is emptied only after buildRespMessage has read it into the transcript.
        // Reversing these steps would record an empty question.
        initChat();
    }

    public String buildRespMessage(Map<String, Object> resp) {
        String message = getPageCache().get("message");
        String inputText = "P：" + getInputText() + "\n";
        String data = "AI：" + SmartRobotUtil.formatAiResp(resp) + "\n";
        String result = null;
        // The cached transcript "P：a\nAI：b\n" plus input c and reply d gives
        // "P：a\nAI：b\n\nP：c\nAI：d\n", with a blank line between exchanges.
        if (message != null) {
            result = message + "\n" + inputText + data;
        } else {
            result = inputText + data;
        }
        getPageCache().put("message", result);
        return result;
    }

    public Map<String, String> getPromptInputMap()
    {
        Map<String, String> promptInput = new HashMap<>();
        promptInput.put("src", getPageCache().get("srcMetaDesc"));
        promptInput.put("tar", getPageCache().get("tarMetaDesc"));
        promptInput.put("scene", getScene());
        return promptInput;
    }
    public String getInputText() {
        return this.getModel().getDataEntity().getString("chat");
    }


    /**
     * Returns "" when id is 0 or negative. Otherwise it returns a JSON object keyed by property
     * name, in the map's iteration order, which the LinkedHashMap keeps.
     */
    public static String buildMetaSmartDesc(long id)
    {
        if(id > 0) {
            Map<String, PropertyModel> propModels = PropertyUtil.initPropertyMap(id, "", "");
            Collection<PropertyModel> values = propModels.values();
            Map<String, Object> map = new LinkedHashMap<>(values.size());
            for (PropertyModel prop : values) {
                buildOneProp(map, prop);
            }
            return JSON.toJSONString(map);
        }
        return "";
    }

    /**
     * A property with children becomes a nested object, for example {"entry":{"qty":desc}}. A leaf
     * maps to its detailed description. A repeated name at the same level overwrites the earlier
     * entry.
     */
    public static void buildOneProp(Map<String, Object> map, PropertyModel prop)
    {
        Map<String, PropertyModel> childProps = prop.getChildProps();
        if(!childProps.isEmpty()) {
            Map<String, Object> subMap = new LinkedHashMap<>();
            for(PropertyModel value:childProps.values())
            {
                buildOneProp(subMap,value);
            }
            map.put(prop.getName(), subMap);
        }
        else {
            map.put(prop.getName(), prop.getDetailedDesc());
        }
    }
}
