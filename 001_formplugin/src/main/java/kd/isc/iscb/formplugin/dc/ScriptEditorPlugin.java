/*
 * Backs a script-editing dialog: on load it fills the code editor, remark and demo text from the
 * caller's custom parameters and picks view or edit state, and on confirm it compiles the script
 * and hands script and remark back to the parent before closing. The page cache keeps the script
 * and remark from open time, so getScript and handleScript can fall back to them when the editor
 * or model yields null. The two AI buttons first check for an enabled smart-robot record. One
 * embeds a chat form; the other asks the browser editor for its text, which arrives in
 * customEvent, goes to a parse report form and comes back in closedCallBack to be written into the
 * editor. Clearing passes through a Yes/No confirmation before null values are returned.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.robort.SmartScriptTypeEnum;
import kd.isc.iscb.formplugin.tools.AbstractScriptEditorFormPlugin;
import kd.isc.iscb.formplugin.util.FileUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.encoding.PseudoBase64;

public class ScriptEditorPlugin extends AbstractScriptEditorFormPlugin {
    private static final String REMARK = "remark";
    private static final String SCRIPT = "script";
    private static final String CLEAR_SCRIPT = "clear_script";
    /**
     * Keyed by the caller's plugin_name parameter; the value is the tip shown when that plugin's
     * script has no return statement. Plugin names not in the map get null, which skips the return
     * check.
     */
    private static final Map<String, String> TIPS_MSG = new HashMap<>();

    static {
        TIPS_MSG.put("isc_mq_subscriber_reader", ResManager.loadKDString("注意：脚本必须以 “return result_var; ”语句在脚本结束执行时明确返回处理后的消息数据；如果以“return null;” 结束脚本的执行则可以忽略当前消息的订阅；如果不以 return 语句明确返回处理结果，消息订阅的最终结果不可预测。", "ScriptEditorPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
        TIPS_MSG.put("isc_mq_bill_data_pub_reader", ResManager.loadKDString("注意：脚本必须以 “return result_var; ”语句在脚本结束执行时明确返回需要发布的消息数据；如果以“return null;” 结束脚本的执行则可以忽略当前消息的发布；如果不以 return 语句明确返回处理结果，消息发布的最终结果不可预测。", "ScriptEditorPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        TIPS_MSG.put("isc_mq_bill_data_sub_reader", ResManager.loadKDString("注意：脚本必须以 “return result_var; ”语句在脚本结束执行时明确返回预处理后的消息数据；如果以“return null;” 结束脚本的执行则可以忽略当前消息的订阅；如果不以 return 语句明确返回处理结果，消息订阅的最终结果不可预测。", "ScriptEditorPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
        // Runs once at class load, so function registration is done before checkScriptValid
        // compiles any script.
        Functions.init();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        CodeEdit editor = this.getView().getControl(SCRIPT);
        if (editor != null) {
            editor.setText((String) params.get(SCRIPT));
        }
        this.getModel().setValue(REMARK, params.get(REMARK));
        // Cached so getScript can fall back to the opening script if the editor reports null text.
        this.getPageCache().put(REMARK, (String) params.get(REMARK));
        this.getPageCache().put(SCRIPT, (String) params.get(SCRIPT));
        // Because the billStatus branch below runs afterwards and sets the status again, a view
        // flag without billStatus VIEW ends in EDIT status with the ok and clear buttons enabled
        // but still hidden.
        if (params.get("view") != null && (Boolean) params.get("view")) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnok", "btn_clear"});
        }

        // Only forms whose model has a demo field get help text; with no demo_file_name the
        // default script_help.txt is loaded.
        if (this.getModel().getProperty("demo") != null) {
            String demoFileName = D.s(params.get("demo_file_name"));
            if (demoFileName != null) {
                this.getModel().setValue("demo", FileUtil.loadDemoFile(demoFileName));
            } else {
                this.getModel().setValue("demo", FileUtil.loadDemoFile("script_help.txt"));
            }
        }
        if ("VIEW".equals(D.s(params.get("billStatus")))) {
            this.getView().showTipNotification(ResManager.loadKDString("当前脚本为查看态，不允许修改", "ScriptEditorPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
            this.getView().setEnable(Boolean.FALSE, new String[]{"btnok", "btn_clear"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"gen_code", "parse"});
            this.getView().setStatus(OperationStatus.VIEW);
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"btnok", "btn_clear"});
            // The AI buttons are never shown in the read-only branch above; here they depend on
            // env and appid.
            setAiButtonStatus();
            this.getView().setStatus(OperationStatus.EDIT);
        }
    }

    private void setAiButtonStatus() {
        String env = this.getView().getFormShowParameter().getCustomParam("env");
        String appid = this.getView().getFormShowParameter().getCustomParam("appid");
        // Both values must match exactly; any other pair, including missing parameters, hides both
        // buttons.
        if ("data_copy_mapping_script".equals(env) && "iscb".equals(appid)){
            this.getView().setVisible(true, new String[]{"gen_code", "parse"});
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"gen_code", "parse"});
        }
    }

    private boolean isSmartRobotEnabled() {
        // True only when an isc_smart_robot record with the DataCopyTransScriptEX number exists
        // and its enable field is "1".
        QFilter qFilter = new QFilter("number", "=", SmartScriptTypeEnum.DataCopyTransScriptEX.getNumber());
        qFilter.and("enable", "=", "1");
        return QueryServiceHelper.exists("isc_smart_robot", new QFilter[]{qFilter});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok", "btn_clear", "gen_code", "parse"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("gen_code".equals(key)) {

            if (!isSmartRobotEnabled()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先按tips链接指引配置集成智能机器人。", "ScriptEditorPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }

            // The chat form is opened inside the splitpanelap2 container with this form's own
            // custom parameters. gen_code is then disabled, so further clicks cannot open another
            // chat from this view.
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex"});
            FormShowParameter chatParameter = new FormShowParameter();
            chatParameter.setFormId("isc_smart_robot_chat");
            chatParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
            chatParameter.setShowClose(false);
            chatParameter.setParentPageId(this.getView().getPageId());
            chatParameter.getOpenStyle().setShowType(ShowType.InContainer);
            chatParameter.getOpenStyle().setTargetKey("splitpanelap2");
            this.getView().showForm(chatParameter);
            this.getView().setEnable(Boolean.FALSE, new String[]{"gen_code"});
        }else if("parse".equals(key)){

            if (!isSmartRobotEnabled()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先按AI生成tips链接指引配置集成智能机器人。", "ScriptEditorPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }

            // The script text is not read here: a command goes to the custom editor control, which
            // answers with an only_return_script_data event handled in customEvent. A new UUID
            // gives each command a different id.
            Map<String, Object> data = new HashMap<>(2);
            data.put("cmd", "only_get_script_data");
            data.put("id", UUID.randomUUID().toString());
            CustomControl editor = this.getControl("editor");
            editor.setData(data);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Matches the action id passed to the report form in customEvent; a null return, as when
        // that form closes without data, leaves the editor unchanged.
        if ("parseScript".equals(evt.getActionId())) {
            Object returnData = evt.getReturnData();
            if(returnData == null){
                return;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("cmd", "set_script_data");
            data.put("id", UUID.randomUUID().toString());
            data.put("script", returnData);
            CustomControl editor = this.getControl("editor");
            editor.setData(data);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if ("only_return_script_data".equals(e.getEventName())) {
            String encoded = e.getEventArgs();
            // The editor sends its text PseudoBase64-encoded; an empty result after decoding stops
            // here with a tip and opens no report.
            String script = PseudoBase64.decode(encoded);

            if(StringUtil.isEmpty(script)){
                this.getView().showTipNotification(ResManager.loadKDString("请输入脚本", "SmartRobotChatFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }

            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            // The decoded script is put into the map returned by getCustomParams, and that map is
            // passed to the report form.
            params.put(SCRIPT, script);
            FormOpener.showForm(this, "isc_smart_parse_report", "", params, "parseScript");
        }else if("open".equals(e.getEventName())){
            this.getView().openUrl("https://help.example/article/script-robot");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes on the clear_script confirmation clears; No or any other callback leaves the
        // script as it is.
        if ((evt.getResult() == MessageBoxResult.Yes) && CLEAR_SCRIPT.equals(evt.getCallBackId())) {
            this.clearScriptAndReturn();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // The clear operation does not clear directly; it opens a confirmation whose answer
        // arrives in confirmCallBack. return_script is acted on only when its operation result
        // reports success.
        if (operateKey.equals(CLEAR_SCRIPT)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLEAR_SCRIPT, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("是否要清空脚本并返回？", "ScriptEditorPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        } else if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess() && operateKey.equals("return_script")) {
            String script = getScript();
            this.handleScript(script);
        }
    }

    public String getScript() {
        CodeEdit editor = this.getView().getControl(SCRIPT);
        // A null editor text falls back to the script cached in beforeBindData.
        return editor.getText() == null ? this.getPageCache().get(SCRIPT) : editor.getText();
    }

    @Override
    protected void handleScript(String script) {
        // Checks run in order: remark present, script compiles, then the MQ return tip. Any
        // failure shows a message and keeps the dialog open.
        if (D.s(this.getModel().getValue(REMARK)) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“备注”。", "ScriptEditorPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
            return;
        } else if (!this.checkScriptValid(script)) {
            return;
        }

        String mqScriptTip = this.checkMqScriptValid(D.s(this.getModel().getValue(REMARK)), script);
        if (mqScriptTip != null) {
            this.getView().showTipNotification(mqScriptTip);
        } else {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            // Starts from a copy of all caller parameters, so the parent receives them back along
            // with the script and remark.
            Map<String, Object> returns = new HashMap<>(params);
            Object remark = this.getModel().getValue(REMARK);
            returns.put(SCRIPT, script);
            returns.put(REMARK, remark == null ? this.getPageCache().get(REMARK) : remark);
            this.getView().returnDataToParent(returns);
            this.getView().close();
        }
    }

    private void clearScriptAndReturn() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> returns = new HashMap<>(params);
        // The keys are present but null, so the parent receives empty values for both script and
        // remark.
        returns.put(SCRIPT, null);
        returns.put(REMARK, null);
        this.getView().returnDataToParent(returns);
        this.getView().close();
    }

    private String checkMqScriptValid(String remark, String script) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String plugin_name = D.s(params.get("plugin_name"));
        String errorMsg = TIPS_MSG.get(plugin_name);

        // No tip is registered for this plugin_name, so null tells handleScript the script passes.
        if (errorMsg == null) {
            return errorMsg;
        } else {
            // Example: plugin_name isc_mq_subscriber_reader with script "x = 1;" has no "return",
            // so the subscriber tip comes back and nothing is returned to the parent; when the
            // script is blank, the remark is tested instead.
            if (D.s(script) != null)
                return getReturnMsg(errorMsg, script);
            else
                return getReturnMsg(errorMsg, remark);
        }
    }

    private String getReturnMsg(String msg, String str) {
        // A plain substring test: "return" anywhere, even inside a comment or a word such as
        // "returned", counts as present.
        return str.contains("return") ? null : msg;
    }

    private boolean checkScriptValid(String script) {
        try {
            // The script is only compiled, not run. On any exception the message goes into the
            // error dialog, with the stack trace as detail.
            Script.compile(script);
            return true;
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), String.format(ResManager.loadKDString("输入的内容不合法，错误原因：%s", "ScriptEditorPlugin_7", "isc-iscb-platform-formplugin", new Object[0]), new Object[]{e.getMessage()}), ShowStackTraceUtil.getErrorMsg(e));
            return false;
        }
    }
}
