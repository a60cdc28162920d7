/*
 * Backs a script editor form whose custom control named "editor" raises events and receives
 * replies as maps of cmd, a random id and info. A run starts when the editor returns JSON: the
 * script is decoded, an optional test password is checked, and a context of helper functions is
 * built. Only with a password does the context also get database connections and resources under
 * their aliases. The script is compiled and evaluated inside a trace, with a connection pool and
 * signal registration around the evaluation. Timing and the result or stack trace are pushed back,
 * connections are closed, and a log record is submitted on every pass through execute. Execute
 * operations go to a debugger tab instead when the current user is the debugging user.
 */
package kd.isc.iscb.formplugin.tools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.SystemProperties;
import kd.isc.iscb.formplugin.dc.InstanceInfo;
import kd.isc.iscb.formplugin.dc.LicenseInfo;
import kd.isc.iscb.formplugin.dc.RunningTasks;
import kd.isc.iscb.formplugin.dc.ScheduledTasks;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.BotpServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.connector.self.StartEventDataCopy;
import kd.isc.iscb.platform.core.connector.self.StartEventServiceFlow;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.CalcEasPwd;
import kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.platform.core.debug.ScriptDebugCache;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.platform.core.fn.orm.ORMToolKit;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.func.InvokeAction;
import kd.isc.iscb.platform.core.sf.func.InvokeActionWithParams;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.connector.s.ExecuteBatch;
import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.encoding.PseudoBase64;
import kd.isc.iscb.util.script.feature.control.loop.Throw;
import kd.isc.iscb.util.script.feature.sql.SqlRuntime;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * Answers the editor control through customEvent and closedCallBack, and runs scripts through
 * handleScript; all replies go out through returnDataToCustomControl.
 */
public class NewScriptExecuteFormPlugin extends AbstractScriptEditorFormPlugin {
    /**
     * Operation keys compared in afterDoOperation; the two execute keys share one path and differ
     * only in the follow-up operation they invoke.
     */
    private static final String OPER_EXECUTE_FOR_NEW = "execute_for_new";
    private static final String OPER_EXECUTE_AND_DOWNLOAD = "execute_and_download";
    private static final String OPER_SHOW_LOGS = "viewlog";
    private static final String OPER_DEBUG = "debug";

    /**
     * Command names that travel both ways between the plugin and the editor control; get_* and
     * validate_pwd arrive as events, and the others are sent back as the cmd of a reply.
     */
    private static final String CMD_GET_SELECT_LINK = "get_select_link";
    private static final String CMD_GET_SELECT_RESOURCE = "get_select_resource";
    private static final String CMD_PWD_ERROR = "pwd_error";
    private static final String CMD_PWD_SUCCESS = "pwd_success";
    private static final String CMD_DOWNLOAD_RESULT = "download_result";
    private static final String CMD_RETURN_SELECT_LINK = "return_select_link";
    private static final String CMD_RETURN_SELECT_RESOURCE = "return_select_resource";
    private static final String CMD_RETURN_EDITOR_RESULT = "return_editor_result";
    private static final String CMD_VALIDATE_PWD = "validate_pwd";
    private static final String CMD_DEBUG_RUNNING="debug_running";

    /**
     * Routes editor events: lookups for links or resources, downloads of result text, and password
     * checks; events with other names only reach the superclass.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        if (CMD_GET_SELECT_LINK.equals(event)) {
            FormOpener.showF7(this, "isc_database_link", CMD_RETURN_SELECT_LINK, false);
        } else if (CMD_GET_SELECT_RESOURCE.equals(event) && eventArgs != null) {
            if ("isc_service_flow".equals(eventArgs)) {
                FormOpener.showF7(this, eventArgs, CMD_RETURN_SELECT_RESOURCE, false);
            } else if ("isc_apic_for_external_api".equals(eventArgs)) {
                showF7(this, eventArgs, null, CMD_RETURN_SELECT_RESOURCE, "isc_external_api_f7", false);
            } else {
                FormOpener.showF7(this, eventArgs, CMD_RETURN_SELECT_RESOURCE, false, true);
            }
        } else if (CMD_DOWNLOAD_RESULT.equals(event)) {
            // Here the event argument is the text to download, not an id.
            downloadResult(eventArgs, getView());
        } else if (CMD_VALIDATE_PWD.equals(event)) {
            // validatePWD has already shown the reason on failure, so the editor only gets
            // pwd_error or pwd_success.
            if (!validatePWD(D.s(eventArgs))) {
                returnDataToCustomControl(CMD_PWD_ERROR, null);
            } else {
                returnDataToCustomControl(CMD_PWD_SUCCESS, null);
            }
        }
    }

    /**
     * Returns true only when the decoded password equals the ISC_TEST_PASSWORD setting read
     * through SystemProperties.getWithEnv. A null input, an unset setting or a mismatch each
     * returns false, and the last two also show a notification.
     */
    private Boolean validatePWD(String password) {
        if (password == null)
            return false;

        // The editor sends the password PseudoBase64-encoded, so it is decoded before the
        // comparison.
        String pwd = PseudoBase64.decode(password);

        String required_password = D.s(SystemProperties.getWithEnv("ISC_TEST_PASSWORD"));
        // With no setting configured, every password is refused, so password-protected runs are
        // impossible.
        if (required_password == null) {
            this.getView().showTipNotification(ResManager.loadKDString("集成测试密码未设置!", "ScriptExecuteFormPlugin_4",
                    "isc-iscb-platform-formplugin", new Object[0]));
            return false;
        }
        if (!required_password.equals(pwd)) {
            this.getView().showErrorNotification(ResManager.loadKDString("密码不正确，请重新填写",
                    "NewScriptExecuteFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Handles the lookups opened by customEvent. The action id tells a database link from a
     * resource, and the first selected row becomes a map that is pushed to the editor.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        // Closing a lookup without picking anything leaves the return data null, and nothing is
        // sent.
        if (action == null || data == null)
            return;

        // The cast holds because this callback is only registered by list lookups, which return
        // selected rows.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
        if (CollectionUtils.isEmpty(rows)) {

            return;
        }

        // Each lookup is opened single-select, so only the first row is used.
        ListSelectedRow row = rows.get(0);
        String id = D.s(row.getPrimaryKeyValue());
        String number = row.getNumber();
        String name = row.getName();

        if (CMD_RETURN_SELECT_LINK.equals(action)) {
            // The same primary key is read again as a long for the type lookup, while "connection"
            // keeps its string form.
            long dbLinkId = D.l(row.getPrimaryKeyValue());
            String connName = getConnNameByID(dbLinkId);

            Map<String, Object> dbLinkInfo = new HashMap<>(4);
            dbLinkInfo.put("connection", id);
            dbLinkInfo.put("number", number);
            // "type" holds the display name of the link's connection type, not its number.
            dbLinkInfo.put("type", connName);
            dbLinkInfo.put("name", name);

            returnDataToCustomControl(CMD_RETURN_SELECT_LINK, dbLinkInfo);

        } else if (CMD_RETURN_SELECT_RESOURCE.equals(action)) {
            Map<String, Object> resourceInfo = new HashMap<>(3);
            resourceInfo.put("res_ref", id);
            resourceInfo.put("number", number);
            resourceInfo.put("name", name);

            returnDataToCustomControl(CMD_RETURN_SELECT_RESOURCE, resourceInfo);
        }
    }

    /**
     * Every reply to the editor goes through here. Each reply carries a fresh random id, so two
     * replies with the same cmd and info still differ as data.
     */
    private void returnDataToCustomControl(String cmd, Object info) {
        Map<String, Object> data = new HashMap<>(3);
        data.put("cmd", cmd);
        data.put("id", UUID.randomUUID().toString());
        data.put("info", info);
        ((CustomControl) this.getControl("editor")).setData(data);
    }

    /**
     * Two lookups: the link's database_type value, then the isc_connection_type whose number
     * equals that value; the name of that connection type is returned.
     */
    private String getConnNameByID(long dbLinkId) {
        QFilter filter = new QFilter("id", "=", dbLinkId);
        DynamicObject dbLink = BusinessDataServiceHelper.loadSingle("isc_database_link", "database_type",
                new QFilter[] { filter });
        String type = dbLink.getString("database_type");
        DynamicObject conn = BusinessDataServiceHelper.loadSingle("isc_connection_type", "name",
                new QFilter[] { new QFilter("number", "=", type) });
        return conn.getString("name");
    }

    /**
     * Both execute operations either divert to the debugger or ask the page for the script, and
     * viewlog opens the execution log list.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        if (StringUtils.equals(OPER_EXECUTE_FOR_NEW, operationKey)
                || StringUtils.equals(OPER_EXECUTE_AND_DOWNLOAD, operationKey)) {
            // When the current user is the one ScriptDebugCache holds as debugging, the run
            // happens in the debugger tab and nothing is evaluated here.
            if (RequestContext.get().getUserId().equals(ScriptDebugCache.getDebugUserId())) {
                debugScript();
                return;
            }
            executeScriptByOperation(operationKey);
        } else if (StringUtils.equals(OPER_SHOW_LOGS, operationKey)) {
            FormOpener.openExistedBillList(this, "isc_sql_exe_log", null);
        }

        else if (OPER_DEBUG.equals(operationKey) && ScriptDebuggerFormPlugin.enableDebug(this)) {
            debugScript();
        }
    }

    /**
     * Invokes get_script_data or get_script_data_dl; any other key does nothing.
     */
    private void executeScriptByOperation(String operationKey) {
        if (OPER_EXECUTE_FOR_NEW.equals(operationKey)) {
            this.getView().invokeOperation("get_script_data");
        } else if (OPER_EXECUTE_AND_DOWNLOAD.equals(operationKey)) {
            this.getView().invokeOperation("get_script_data_dl");
        }
    }

    /**
     * Opens the debugger as an app tab with no parameters, then tells the editor it is in debug
     * mode.
     */
    private void debugScript() {
        FormOpener.showAppIdTabForm(this, "isc_script_debugger",
                ResManager.loadKDString("脚本调试器", "ScriptExecuteFormPlugin_2", "isc-iscb-platform-formplugin",
                        new Object[0]),
                new HashMap<String, Object>());
        returnDataToCustomControl(CMD_DEBUG_RUNNING, null);
    }

    @Override
    protected int getHeight() {
        return 540;
    }

    @Override
    protected int getWidth() {
        return 900;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void handleScript(String script) {
        executeScript(script);
    }

    /**
     * The payload is a JSON object with keys script (PseudoBase64-encoded), pwd, links, source and
     * download.
     */
    @SuppressWarnings("unchecked")
    private void executeScript(String data) {
        Map<String, Object> map = (Map<String, Object>) Json.toObject(data);
        String script = PseudoBase64.decode((String) map.get("script"));
        String password = D.s(map.get("pwd"));
        List<Map<String, Object>> dblinks = (List<Map<String, Object>>) map.get("links");
        List<Map<String, Object>> resources = (List<Map<String, Object>>) map.get("source");
        boolean download = D.x(map.get("download"));

        // No password means a restricted run with fewer functions and a short timeout. A wrong
        // password stops here, before anything is compiled or logged.
        if (password != null && !validatePWD(password)) {
            returnDataToCustomControl(CMD_PWD_ERROR, null);
            return;
        }

        execute(script, password, dblinks, resources, download);
    }

    /**
     * Start time is taken before connections are prepared, so the reported time includes setup and
     * compilation as well as evaluation.
     */
    private void execute(final String script, String password, List<Map<String, Object>> dblinks,
            List<Map<String, Object>> resources, final boolean download) {
        final long start = System.currentTimeMillis();
        // prepareConnections fills this list in place, so connections opened before a later
        // failure are still closed in the finally block.
        final List<ConnectionWrapper> cns = new ArrayList<ConnectionWrapper>();
        try {
            final Map<String, Object> ctx = prepareConnections(cns, password, dblinks, resources);
            final Script compiled = IscScript.compile(script, ctx);
            // Timeout and breakpoints must be set on the compiled script before eval.
            prepareBeforeEval(password, compiled);
            Object result = TraceStack.trace(Caller.Front, new TraceTask() {
                @Override
                public Object invoke() {
                    // A pool is created for this evaluation only and disposed in the outer
                    // finally, even when eval throws.
                    DataSourceResource.createConnectionPool();
                    try {
                        // The task is registered under the current user id for the length of eval
                        // and unregistered in the inner finally.
                        SignalManager.registerTask(RequestContext.get().getUserId());
                        try {

                            return compiled.eval(ctx);
                        } finally {

                            SignalManager.unregisterTask(RequestContext.get().getUserId());
                        }
                    } finally {
                        DataSourceResource.disposeConnectionPool();
                    }
                }
            });
            handleResult(start, result, download);
        } catch (Throwable e) {
            long end = System.currentTimeMillis();
            String errorMsg = ShowStackTraceUtil.getErrorMsg(e);
            setResult(false, errorMsg, start, end);
        } finally {
            // Cleanup and logging run on success and failure alike; the resource list is trimmed
            // by StringUtil.trim with a limit of 1999.
            String links = closeConnections(cns);
            String res = StringUtil.trim(collectResources(resources), 1999);
            saveLog(script, links, res);
        }
    }

    /**
     * Turns the result into a message with Throw.toMessage, reports success, and starts a download
     * only when the payload asked for one.
     */
    private void handleResult(long start, Object result, boolean download) {
        long end = System.currentTimeMillis();
        String message = Throw.toMessage(result);
        setResult(true, message, start, end);
        if (download) {
            downloadResult(message, this.getView());
        }
    }

    /**
     * Does nothing for null content or for content at or over the size limit; otherwise the text
     * is saved as a UTF-8 temp file and opened.
     */
    private void downloadResult(String content, IFormView view) {
        if (content == null) {
            return;
        }

        if (isResultOverSize(content)) {
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Names the file after the local time in yyyyMMdd_HHmmss form, which is inserted into the
        // localized file name.
        String timestamp = sdf.format(new Date());

        try (InputStream input = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(String.format(
                            ResManager.loadKDString("脚本执行工具_%s.txt", "ScriptExecuteFormPlugin_25",
                                    "isc-iscb-platform-formplugin", new Object[0]),
                            timestamp), input, 300);

            // Download permission for the URL is added under this form's service app before the
            // URL is opened.
            FileUtil.addDownloadPermission("isc_script_tool", url, view.getFormShowParameter().getServiceAppId());
            view.openUrl(url);
        } catch (Exception e) {
            // Any failure while saving or opening is rethrown as IscBizException with the cause
            // message.
            throw new IscBizException(String.format(
                    ResManager.loadKDString("下载失败，原因：%s", "ScriptExecuteFormPlugin_26",
                            "isc-iscb-platform-formplugin", new Object[0]),
                    e.getMessage()), e);
        }
    }

    /**
     * Compares DbUtil.getObjectSize of the text with QueryList.getResultSetMaxSize. A size equal
     * to the limit already counts as over, and the message names the limit.
     */
    private boolean isResultOverSize(String content) {
        long objectSize = DbUtil.getObjectSize(content);
        int maxSize = QueryList.getResultSetMaxSize();
        if (objectSize >= maxSize) {
            FormOpener.showMessage(this,
                    ResManager.loadKDString("下载内容超出系统允许上限", "ScriptExecuteFormPlugin_11",
                            "isc-iscb-platform-formplugin", new Object[0]),
                    String.format(
                            ResManager.loadKDString(
                                    "脚本执行结果的总字节数已经超过允许下载的最大值%s个字节，建议解决办法：优化执行脚本；或联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 增加上限。",
                                    "ScriptExecuteFormPlugin_27", "isc-iscb-platform-formplugin", new Object[0]),
                            maxSize));
            return true;
        }
        return false;
    }

    /**
     * Keeps only entries with a non-empty res_category and copies category, number and res_alias
     * as type, number and alias. The JSON is built from an empty list when resources is null.
     */
    private String collectResources(List<Map<String, Object>> resources) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        if (resources != null) {
            for (Map<String, Object> resource : resources) {
                if (!StringUtils.isEmpty(D.s(resource.get("res_category")))) {
                    Map<String, Object> res = new HashMap<String, Object>(3);
                    res.put("type", resource.get("res_category"));
                    res.put("number", resource.get("number"));
                    res.put("alias", resource.get("res_alias"));
                    result.add(res);
                }
            }
        }
        return Json.toString(result);
    }

    /**
     * The timeout is 3 * 1000 without a password and 60 * 1000 with one; the debugging user gets
     * 30 * 60 * 1000 instead, set after breakpoints.
     */
    private void prepareBeforeEval(String password, final Script compiled) {
        if (password == null) {
            compiled.setTimeout(3 * 1000);
        } else {
            compiled.setTimeout(60 * 1000);
        }

        String debugUser = ScriptDebugCache.getDebugUserId();
        if (debugUser == null) {
            attachBreakpointAtAll(compiled);
        } else if (debugUser.equals(RequestContext.get().getUserId())) {
            attachBreakpointAtSome(compiled);
            compiled.setTimeout(30 * 60 * 1000);
        }
    }

    /**
     * Asks the program to attach a breakpoint at each line from 1 to the script's line count,
     * whatever each call returns.
     */
    private void attachBreakpointAtAll(final Script compiled) {
        int lines = compiled.getProgram().getScriptReader().lineCount();
        for (int i = 1; i <= lines; i++) {
            compiled.getProgram().attachBreakpoint(i);
        }
    }

    private void attachBreakpointAtSome(final Script compiled) {
        int lines = compiled.getProgram().getScriptReader().lineCount();
        for (int i = 1; i <= lines; i++) {
            if (compiled.getProgram().attachBreakpoint(i)) {
                break;
            }
        }

        for (int i = 1; i <= 5; i++) {
            compiled.getProgram().attachBreakpoint(i);
        }
    }

    /**
     * Builds the tip line from start and end as HH:mm:ss.SSS plus their difference; a run from
     * 1000 to 1250 reports 250. The result text is capped at 100000 characters by trim.
     */
    private void setResult(boolean isSuccess, String result, long start, long end) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
        String tips = String.format(
                ResManager.loadKDString(
                        "本次执行开始于：%1$s，结束于：%2$s，\r\n耗时：%3$s毫秒，结果：", "ScriptExecuteFormPlugin_29",
                        "isc-iscb-platform-formplugin", new Object[0]),
                df.format(D.t(start)), df.format(D.t(end)), end - start);
        Map<String, Object> info = new HashMap<>(3);
        info.put("tips", tips);
        info.put("originalRes", trim(result, 100000));// 仅仅获取前10w个字符.
        info.put("isSuccess", isSuccess);
        returnDataToCustomControl(CMD_RETURN_EDITOR_RESULT, info);

    }

    /**
     * A null result becomes the text "null". A string longer than max is cut to max characters
     * plus "...", so 100005 characters become 100000 plus "...".
     */
    private Object trim(String s, int max) {
        if (s == null)
            return "null";

        if (s.length() > max) {
            return s.substring(0, max) + "...";
        } else {
            return s;
        }
    }

    /**
     * Writes the log through a LightTask submitted to LightTaskManager, whose id is a fresh random
     * UUID.
     */
    private void saveLog(final String script, final String links, final String resources) {
        LightTaskManager.submit(new LightTask() {

            @Override
            public void run() {
                saveExecuteLog(links, script, resources);
            }

            @Override
            public String getId() {
                return id;
            }

            private String id = UUID.randomUUID().toString();
        });
    }

    /**
     * Closes SqlRuntime's current connection and clears it, then closes every wrapper. The link
     * label is "$this" when there are none, the joined "number;" text when it is at most 50
     * characters, or else its first 48 characters plus "..".
     */
    private String closeConnections(List<ConnectionWrapper> cns) {
        DbUtil.close(SqlRuntime.getCurrent(), false);
        SqlRuntime.setCurrent(null);

        StringBuilder links = new StringBuilder();

        for (ConnectionWrapper cn : cns) {
            links.append(cn.getConfig().get("number")).append(';');
            ConnectorUtil.close(cn);
        }
        return links.length() == 0 ? "$this"
                : links.length() <= 50 ? links.toString() : links.toString().substring(0, 48) + "..";
    }

    /**
     * The seven helpers are always present, and a run without a password gets only those. With a
     * password, links and resources are added under their aliases, then a SelfConnection becomes
     * the SqlRuntime current connection as "$this", together with the SQL, service and ORM
     * functions.
     */
    private Map<String, Object> prepareConnections(List<ConnectionWrapper> cns, String password,
            List<Map<String, Object>> dblinks, List<Map<String, Object>> resources) {
        Map<String, Object> ctx = new HashMap<String, Object>(8);
        ctx.put("encode", new EncodeFunction());
        ctx.put("decode", new DecodeFunction());
        ctx.put("LicenseInfo", new LicenseInfo());
        ctx.put("InstanceInfo", new InstanceInfo());
        ctx.put("calc_eas_pwd", new CalcEasPwd());
        ctx.put("ScheduledTasks", new ScheduledTasks());
        ctx.put("RunningTasks", new RunningTasks());

        if (password == null)
            return ctx;

        // One alias set covers both links and resources, so an alias may appear only once across
        // the two lists.
        Set<String> alias_set = new HashSet<>();
        setConnections(cns, ctx, alias_set, dblinks);
        setResources(ctx, alias_set, resources);

        // Fixed names are put after links and resources, so an alias equal to one of them, such as
        // "$this" or "ORM", is replaced in the context.
        SelfConnection cn = new SelfConnection();
        SqlRuntime.setCurrent(cn);
        ctx.put("$this", cn);
        ctx.put("execute_update", new ExecuteUpdate(true));
        ctx.put("execute_call", new ExecuteCall());
        ctx.put("execute_batch", new ExecuteBatch());
        ctx.put("bizQuery", new BizQueryFunction());

        ctx.put("IERP_BOTP", new BotpServiceInvoker());
        ctx.put("invokeMicroService", new MicroServiceInvoker());
        ctx.put("invokeMicroService2", new MicroServiceInvoker2());
        ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
        ctx.put("StartEventServiceFlow", new StartEventServiceFlow());
        ctx.put("StartEventDataCopy", new StartEventDataCopy());
        ctx.put("ORM", new ORMToolKit());

        ctx.put("$action", new InvokeAction());
        ctx.put("$action2", new InvokeActionWithParams());

        ctx.put("OpenAPI", new OpenAPIToolKit());

        return ctx;
    }

    /**
     * Each resource category name is upper-cased and matched by name to a ResourceCategory,
     * created from its row, and placed in the context under its alias.
     */
    private void setResources(Map<String, Object> ctx, Set<String> alias_set,
            List<Map<String, Object>> resources) {
        if (resources != null) {
            for (Map<String, Object> resource : resources) {

                String categoryName = ((String) resource.get("res_category")).toUpperCase();
                ResourceCategory category = ResourceCategory.valueOf(categoryName);
                Resource res = create(resource, category);

                String alias = D.s(resource.get("res_alias"));

                checkAndAddSet(alias_set, alias);
                ctx.put(alias, res);
            }
        }
    }

    /**
     * Each link is opened by its connection id and added to cns at once, then exposed under both
     * its number and its alias. Only the alias is checked for clashes.
     */
    private void setConnections(List<ConnectionWrapper> cns, Map<String, Object> ctx, Set<String> alias_set,
            List<Map<String, Object>> dblinks) {
        if (dblinks != null) {
            for (Map<String, Object> dblink : dblinks) {
                ConnectionWrapper cn = ConnectionManager.getConnection(D.l(dblink.get("connection")));
                cns.add(cn);
                ctx.put(D.s(dblink.get("number")), cn);
                String alias = D.s(dblink.get("alias"));

                checkAndAddSet(alias_set, alias);

                ctx.put(alias, cn);
            }
        }
    }

    /**
     * Throws KDBizException naming the alias when it is already taken. A link and a resource both
     * aliased "db" fail on the second, and execute reports that as a failed run.
     */
    private void checkAndAddSet(Set<String> alias_set, String alias) {
        if (alias_set.contains(alias))
            throw new KDBizException(String.format(
                    ResManager.loadKDString("【系统连接】分录和【依赖资源】分录中别名【%s】存在重复值，请检查。", "ScriptExecuteFormPlugin_31",
                            "isc-iscb-platform-formplugin", new Object[0]),
                    alias));
        alias_set.add(alias);
    }

    /**
     * Maps res_ref, number and name of the row to the id, name and title passed to the category's
     * create.
     */
    private static Resource create(Map<String, Object> resource, ResourceCategory category) {
        long id = D.l(resource.get("res_ref"));
        String name = D.s(resource.get("number"));
        String title = D.s(resource.get("name"));
        return category.create(id, name, title);
    }

    /**
     * Stores one isc_sql_exe_log record holding the link label, script text, resource JSON,
     * current user and current time. closeConnections never returns null, so "{none}" does not
     * arise from execute.
     */
    private void saveExecuteLog(String dataSource, String script, String resources) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sql_exe_log");
        log.set("data_source", dataSource == null ? "{none}" : dataSource);
        log.set("sql", script);
        log.set("creator", RequestContext.get().getUserId());
        log.set("createtime", Timestamp.valueOf(LocalDateTime.now()));
        log.set("resources", resources);
        SaveServiceHelper.save(new DynamicObject[] { log });
    }

    /**
     * Opens entity as a modal lookup list shown in form formId at 960 by 580 pixels, without a
     * title. Closing it calls back to form under the callback id, and filters apply only when
     * there is at least one.
     */
    public static void showF7(AbstractFormPlugin form, String entity, QFilter[] filters, String callback, String formId,
            boolean multiSelect) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId(formId);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        param.getOpenStyle().setInlineStyleCss(css);
        param.setLookUp(true);
        param.setShowTitle(false);
        param.setMultiSelect(multiSelect);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(form, callback));

        if (filters != null && filters.length > 0) {
            param.getListFilterParameter().setQFilters(Arrays.asList(filters));
        }
        form.getView().showForm(param);
    }
}
