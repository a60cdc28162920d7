/*
 * Opens a script checker dialog that shows the incoming "script" in the form. Right after binding,
 * it sends the script to the AI prompt service with the source and target schema descriptions and
 * a checking instruction; the answer fills "report". It reuses
 * SmartRobotChatFormPlugin.buildMetaSmartDesc and the same prompt id. It calls syncCall with no
 * session id, so each check stands on its own. "resend" runs the check again; "ok" returns the
 * current script to the parent and closes.
 */
package kd.isc.iscb.formplugin.robort;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class SmartRobotParseFormPlugin extends AbstractFormPlugin {

    private final static Log LOG = LogFactory.getLog(SmartRobotParseFormPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String script = this.getView().getFormShowParameter().getCustomParam("script");
        this.getModel().setValue("script",script);
        //查询元数据Metadata
        long sourceSchemaId = D.l(this.getView().getFormShowParameter().getCustomParam("source_schema"));
        long targetSchemaId = D.l(this.getView().getFormShowParameter().getCustomParam("target_schema"));
        String srcMetaDesc = SmartRobotChatFormPlugin.buildMetaSmartDesc(sourceSchemaId);
        String tarMetaDesc = SmartRobotChatFormPlugin.buildMetaSmartDesc(targetSchemaId);
        getPageCache().put("srcMetaDesc",srcMetaDesc);
        getPageCache().put("tarMetaDesc",tarMetaDesc);
        //创建Prompt
        long gaiPromptId = SmartScriptTypeEnum.DataCopyTransScriptEX.getGaiPromptId();
        // The page cache holds strings, so the id is stored as text and parsed back with D.l in
        // invokeParseService.
        getPageCache().put("gaiPromptId", D.s(gaiPromptId));

    }

    public Map<String, String> getPromptInputMap()
    {
        Map<String, String> promptInput = new HashMap<>();
        promptInput.put("src", getPageCache().get("srcMetaDesc"));
        promptInput.put("tar", getPageCache().get("tarMetaDesc"));
        promptInput.put("scene", getScene());
        return promptInput;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The check runs after binding because it reads the script from the model, which
        // beforeBindData filled.
        invokeParseService();
    }

    public void invokeParseService()
    {
        String script = getModel().getDataEntity().getString("script");
        // An empty script shows a tip and makes no service call.
        if(StringUtil.isEmpty(script)){
            getView().showTipNotification(ResManager.loadKDString("请输入脚本","SmartRobotChatFormPlugin_3","isc-iscb-platform-formplugin"));
            return;
        }
        Map<String, String> promptInputMap = getPromptInputMap();
        LOG.warn("AI解析调用的输入是：" + Json.toString(promptInputMap,true));
        Map<String, Object> resp = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall",
                new Object[]{D.l(getPageCache().get("gaiPromptId")),script,promptInputMap});
        LOG.warn("AI解析返回的结果是："+ Json.toString(resp,true));
        String aiResp = SmartRobotUtil.formatAiResp(resp);
        getModel().setValue("report", aiResp);
        getView().updateView("report");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if("ok".equals(operateKey)) {
            // Returns the script field, including any edits the user made, not the report.
            getView().returnDataToParent(getModel().getValue("script"));
            getView().close();
        }
        else if("resend".equals(operateKey)) {
            invokeParseService();
        }
    }


    private String getScene() {
        return ResManager.loadKDString("你是一个DSL检查工具，根据以下语法检查用户的脚本是否存在问题，并给出修改意见：",
                "SmartRobotChatFormPlugin_2", "isc-iscb-platform-formplugin");
    }
}
