/*
 * Backs an interactive HTTP test form: the user edits URL, method, query parameters, headers and
 * body, and can view each of the last three either as entry rows or as editable text. Operation
 * buttons flip an is_show_* flag and then rebuild one view from the other, so table and text agree
 * only right after a switch or a send. Sending first syncs text edits back into rows (and body
 * rows into body text), builds an HttpItem, stores a generated script and curl command, evaluates
 * the script, fills the response tables and saves a log record. A form opened with a "log" custom
 * parameter restores every property from that JSON, which has the shape buildApiModel writes into
 * each log.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.api.quick.CurlGenerator;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.IscHttpFuncGenerator;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.api.webapi.FormatType;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebReqBody;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class ApiPostFormPlugin extends AbstractFormPlugin implements Const {


    /**
     * Model flag for the request body view: true means req_body_text is the source being edited,
     * false means the web_req_body rows are; switchReqBody and buildHttpItem read it to choose the
     * direction of sync.
     */
    public static final String IS_SHOW_REQ_BODY_TEXT = "is_show_req_body_text";

    /**
     * Same as the body flag but for the request headers, choosing between req_head_text and the
     * web_req_header rows.
     */
    public static final String IS_SHOW_REQ_HEAD_TEXT = "is_show_req_head_text";

    /**
     * Same for query parameters, choosing between req_url_text and the web_url_params rows.
     */
    public static final String IS_SHOW_REQ_URL_TEXT = "is_show_req_url_text";


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A missing or empty "log" parameter means a fresh form; otherwise it holds a JSON
        // snapshot of a previous request.
        String log = getView().getFormShowParameter().getCustomParam("log");
        if (StringUtil.isEmpty(log)) {
            // A fresh form starts with exactly one header row, Content-Type application/json,
            // because any default rows are cleared before it is added.
            DynamicObjectCollection headers = getModel().getDataEntity(true).getDynamicObjectCollection("web_req_header");
            headers.clear();
            createContentTypeHeader(headers, "application/json");
            activeReqHead();
        } else {
            restorePage(log);
            activeReqBody();
            activeRespScript();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the changed flag so closing does not treat the test input as unsaved edits.
        getModel().setDataChanged(false);
    }

    /**
     * Looks up each property of the main entity by name in the log map. Entry properties are
     * rebuilt row by row from a list of maps, and all other properties go through setValue, so
     * keys in the log that the entity lacks are ignored.
     */
    public void restorePage(String log) {
        Map<String, Object> logMap = (Map<String, Object>) Json.toObject(log);

        DataEntityPropertyCollection properties = getModel().getDataEntity().getDataEntityType().getProperties();

        for (IDataEntityProperty property : properties) {
            Object prop_value = logMap.get(property.getName());
            if (property instanceof EntryProp) {
                DynamicObjectCollection objectCollection = getModel().getDataEntity(true).getDynamicObjectCollection(property.getName());
                objectCollection.clear();
                // The log value for an entry is expected to be a list of row maps, the form
                // buildApiModel produces for entry properties.
                List<Map<String, Object>> list = (ArrayList<Map<String, Object>>) prop_value;
                for (Map<String, Object> map : list) {
                    DynamicObject object = objectCollection.addNew();
                    for (IDataEntityProperty iDataEntityProperty : object.getDataEntityType().getProperties()) {
                        // Fields are copied by the row type's own property names, so a row field
                        // missing from the map is set to null.
                        object.set(iDataEntityProperty.getName(), map.get(iDataEntityProperty.getName()));
                    }

                }
            } else {
                getModel().setValue(property.getName(), prop_value);
            }
        }

    }

    private void activeRespScript() {
        // "tabap" holds the response tabs and "tabauth" the request tabs, as the tab keys used
        // here show.
        Tab tabCtrl = getView().getControl("tabap");
        tabCtrl.activeTab("resp_script");
    }

    private void activeReqHead() {
        Tab tabCtrl = getView().getControl("tabauth");
        tabCtrl.activeTab("req_head");
    }

    private void activeReqBody() {
        Tab tabCtrl = getView().getControl("tabauth");
        tabCtrl.activeTab("req_body");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts only to body_type and method; changes to any other field are ignored.
        String name = e.getProperty().getName();
        DynamicObject obj = getModel().getDataEntity(true);
        if ("body_type".equals(name)) {
            // The new value is taken from the first change in the change set.
            String newValue = D.s(e.getChangeSet()[0].getNewValue());
            // Content-Type is rewritten in both the header rows and the header text, so whichever
            // view is active shows the new type.
            updateReqHeaderContentTypeValue(obj, newValue);
            updateReqHeaderMultiLines(obj, newValue);
            // none has no body, so both body views are emptied; multipart/form-data forces the row
            // view and refreshes the body type combo.
            if ("none".equals(newValue)) {
                clearReqBodyText();
                clearReqBody(obj);
                obj.set("is_multipart", false);
            } else if ("multipart/form-data".equals(newValue)) {
                obj.set("is_multipart", true);
                getModel().setValue(IS_SHOW_REQ_BODY_TEXT, false);
                WebApiFormUtil.initRequestBodyTypeCombo(this);
            } else {
                obj.set("is_multipart", false);
            }
        } else if ("method".equalsIgnoreCase(name)) {
            String newValue = D.s(e.getChangeSet()[0].getNewValue());
            // Switching to GET, for example, sets the Content-Type row value to "none", empties
            // the body rows and text, and sets body_type to none.
            if ("GET".equalsIgnoreCase(newValue)) {
                updateReqHeaderContentTypeValue(obj, "none");
                clearReqBody(obj);
                clearReqBodyText();
                getModel().setValue("body_type", "none");
            }
        }
    }




    /*清空请求体*/
    public void clearReqBody(DynamicObject obj) {
        DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_req_body");
        collection.clear();
        getView().updateView("web_req_body");
    }

    /*更新请求头头的Content-type值*/
    public void updateReqHeaderMultiLines(DynamicObject obj, String newValue) {
        // The header text is parsed into name/value maps; every key equal to Content-Type ignoring
        // case gets the new value, then the list is written back as multi-line text.
        List<Map<String, String>> pairs = new PostParamModel(obj.getString("req_head_text")).getPairList();

        for (Map<String, String> pair : pairs) {
            for (Map.Entry<String, String> entry : pair.entrySet()) {
                if("Content-Type".equalsIgnoreCase(entry.getKey())){
                    pair.put(entry.getKey(),newValue);
                }
            }
        }
        String headerString = PostParamModel.parseMultiLines(pairs);
        getModel().setValue("req_head_text", headerString);
    }

    /*更新分录头row行内ContentType为新值*/
    public void updateReqHeaderContentTypeValue(DynamicObject obj, String newValue) {
        // Every row named Content-Type (any case) is updated. When no row exists, the added row
        // holds application/json, not newValue: choosing application/xml with no such row yields a
        // new application/json row.
        boolean isHasContentType = false;
        DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_req_header");
        for (DynamicObject object : collection) {
            if ("Content-Type".equalsIgnoreCase(object.getString("req_h_param_name"))) {
                isHasContentType = true;
                object.set("req_h_param_value", newValue);
            }
        }
        if (!isHasContentType) {
            createContentTypeHeader(collection, "application/json");
        }
        getView().updateView("web_req_header");
    }


    /*解析请求body脚本，更新body表格 */
    public void switchReqBody(DynamicObject obj) {
        // Called right after the flag is flipped, so showText is the new view: true converts rows
        // to text, false converts text to rows.
        boolean showText = obj.getBoolean(IS_SHOW_REQ_BODY_TEXT);
        if (showText) {
            String rawType = obj.getString("body_type");
            // none and multipart/form-data have no text form, so the text is only cleared.
            if ("none".equals(rawType) || rawType.equals("multipart/form-data")) {
                clearReqBodyText();
                return;
            }
            refreshReqBodyText(obj);
        } else {
            refreshReqBodyEntry(obj);
        }
    }

    public void clearReqBodyText() {
        getModel().setValue("req_body_text", null);
    }

    public void refreshReqBodyText(DynamicObject obj) {
        DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_req_body");
        // WebReqBody turns the body rows into a map of example values, which is rendered as pretty
        // JSON.
        Map<String, Object> exampleParamMap = new WebReqBody(collection).getExampleParamMap();

        String jsonString = Json.toString(exampleParamMap, true);
        // The request Content-Type picks the format, whose genScript yields an expression that
        // converts the JSON into that format.
        String script = getFormatType(getReqContentType()).genScript(jsonString);

        // The script binds the JSON to data and returns the format expression, so evaluating it
        // yields the body text in the target format.
        String dataScript = "var data = " + jsonString + ";\n" +
                "return " + script + ";";
        getModel().setValue("req_body_text", Script.compile(dataScript).eval());
    }

    public void refreshReqBodyEntry(DynamicObject obj) {
        String reqBodyText = obj.getString("req_body_text");
        try {
            FormatType formatType = getReqFormatType();
            // The text is parsed by the request format and re-serialized as JSON for ReqHandler,
            // which builds the new rows. On any failure the rows stay as they were and only a tip
            // is shown.
            Map<String, Object> parse = formatType.parse(reqBodyText);
            obj.set("web_req_body", ReqHandler.initReqBody(Json.toString(parse, true), obj));
            getView().updateView("web_req_body");
        } catch (Throwable e) {
            // 请求体文本解析失败时提示用户并取消切换
            getView().showTipNotification(ResManager.loadKDString("请求体文本切换分录异常，取消切换操作", "ApiPostFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        }

    }

    public FormatType getReqFormatType() {
        // The format follows the request's own Content-Type header row, falling back to JSON when
        // there is none.
        String contentType = getReqContentType();
        return getFormatType(contentType);
    }

    public FormatType getRespFormatType() {
        // Reads the response header rows, which setRespData fills before the body is parsed.
        String contentType = getRespContentType();
        return getFormatType(contentType);
    }


    /*组装请求头文本/表格 切换*/
    public void switchReqHead(DynamicObject obj) {
        boolean showText = obj.getBoolean(IS_SHOW_REQ_HEAD_TEXT);
        if (showText) {
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_req_header");
            // Rows are rendered to text from their name and value columns.
            String pairsText = new PostParamModel(collection, "req_h_param_name", "req_h_param_value").toString();
            getModel().setValue("req_head_text", pairsText);
        } else {
            refreshReqHeaderEntry(obj);
        }
    }

    public void refreshReqHeaderEntry(DynamicObject obj) {
        DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_req_header");
        String reqHeadText = obj.getString("req_head_text");
        // collection and headers are the same entry: it is cleared and refilled from the parsed
        // text, and each row's description copies its name.
        List<Map<String, String>> pairs = new PostParamModel(reqHeadText).getPairList();
        DynamicObjectCollection headers = obj.getDynamicObjectCollection("web_req_header");
        headers.clear();
        boolean isHasContentType = false;
        for (Map<String, String> pair : pairs) {
            for (Map.Entry<String, String> entry : pair.entrySet()) {
                DynamicObject item = collection.addNew();
                String headName = entry.getKey();
                String headVal = entry.getValue();
                if ("Content-Type".equalsIgnoreCase(headName)) {
                    isHasContentType = true;
                }
                item.set("req_h_param_name", headName);
                item.set("req_h_param_desc", headName);
                item.set("req_h_param_value", headVal);
            }
        }
        // If the text has no Content-Type, an application/json row is put first; text with only an
        // Accept header thus becomes two rows, Content-Type then Accept.
        if (!isHasContentType) {
            createContentTypeHeader(collection, "application/json");
        }
        getView().updateView("web_req_header");
    }

    /*请求头表格增加content-type一行*/
    public void createContentTypeHeader(DynamicObjectCollection collection, String contentType) {
        // Builds a row of the collection's own type with a fresh id and seq 1, and inserts it at
        // index 0 so it is the first row; other rows keep their seq.
        DynamicObject item = new DynamicObject(collection.getDynamicObjectType());
        item.set("req_h_param_name", "Content-Type");
        item.set("req_h_param_desc", "Content-Type");
        item.set("req_h_param_value", contentType);
        item.set("id", IDService.get().genLongId());
        item.set("seq", 1);
        collection.add(0, item);
    }

    /*组装请求参数文本/表格 切换*/
    public void switchUrlParams(DynamicObject obj) {
        boolean showText = obj.getBoolean(IS_SHOW_REQ_URL_TEXT);
        if (showText) {
            DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_url_params");
            String pairsText = new PostParamModel(collection, "url_param_name", "url_param_value").toString();
            getModel().setValue("req_url_text", pairsText);
        } else {
            refreshUrlParamsEntry(obj);
        }
    }

    /**
     * Rebuilds the parameter rows from the text. Each value is tried as a simple script, and the
     * row is flagged as an array only when it evaluates to a List; the raw text is stored as the
     * value either way.
     */
    public void refreshUrlParamsEntry(DynamicObject obj) {
        DynamicObjectCollection collection = obj.getDynamicObjectCollection("web_url_params");
        collection.clear();
        String reqUrlText = obj.getString("req_url_text");
        List<Map<String, String>> pairs = new PostParamModel(reqUrlText).getPairList();
        DynamicObjectCollection urlParams = obj.getDynamicObjectCollection("web_url_params");
        urlParams.clear();
        for (Map<String, String> pair : pairs) {
            for (Map.Entry<String, String> entry : pair.entrySet()) {
                DynamicObject param = urlParams.addNew();
                String paramName = entry.getKey();
                String paramVal = entry.getValue();
                try {
                    // A value that cannot be evaluated throws here and is kept as a plain string.
                    Object eval = Script.compileSimpleScript(paramVal).eval();
                    if (eval instanceof List) {
                        param.set("url_param_is_array", true);
                    }
                } catch (Throwable e) {
                    // 无法作为脚本求值的参数按普通值处理
                }
                param.set("url_param_name", paramName);
                param.set("url_param_desc", paramName);
                param.set("url_param_value", paramVal);
            }
        }
        getView().updateView("web_url_params");
    }

    private HttpItem buildHttpItem() {

        // Makes all request data current before building: URL and header text are parsed into rows
        // when their text view is on.
        DynamicObject obj = getModel().getDataEntity(true);

        String url = obj.getString("url");

        if (obj.getBoolean(IS_SHOW_REQ_URL_TEXT)) {
            refreshUrlParamsEntry(obj);
        }
        if (obj.getBoolean(IS_SHOW_REQ_HEAD_TEXT)) {
            refreshReqHeaderEntry(obj);
        }
        // When the body is in row view its text is regenerated from the rows, because the HttpItem
        // is built from req_body_text, not from the rows.
        if (!obj.getBoolean(IS_SHOW_REQ_BODY_TEXT)) {
            refreshReqBodyText(obj);
        }

        String httpMethod = obj.getString("method");
        // WebApi reads method, URL and the form entity, while the body text is passed in
        // separately.
        WebApi webApi = new WebApi(httpMethod, url, obj);
        return webApi.generateTestHttpItem(obj.getString("req_body_text"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        // Dispatches on operation key; any Throwable from a branch is shown as an error message
        // rather than propagated.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        DynamicObject obj = getModel().getDataEntity(true);
        try {
            if ("send".equals(operateKey)) {
                sendRequest();
            } else if ("switch_resp_body".equals(operateKey)) {
                // Only flips the response view; no sync is needed because setRespBody fills both
                // the rows and the text.
                getModel().setValue("is_show_resp_body_text", !D.x(getModel().getValue("is_show_resp_body_text")));
            } else if ("switch_req_url".equals(operateKey)) {
                // Each request-side toggle flips its flag first, then converts in the direction
                // the new flag names.
                getModel().setValue(IS_SHOW_REQ_URL_TEXT, !D.x(getModel().getValue(IS_SHOW_REQ_URL_TEXT)));
                switchUrlParams(obj);
            } else if ("switch_req_head".equals(operateKey)) {
                getModel().setValue(IS_SHOW_REQ_HEAD_TEXT, !D.x(getModel().getValue(IS_SHOW_REQ_HEAD_TEXT)));
                switchReqHead(obj);
            } else if ("switch_req_body".equals(operateKey)) {
                getModel().setValue(IS_SHOW_REQ_BODY_TEXT, !D.x(getModel().getValue(IS_SHOW_REQ_BODY_TEXT)));
                switchReqBody(obj);
            } else if ("release".equals(operateKey)) {
                releaseWebApi(obj);
            } else if ("conn_type".equals(operateKey)) {
            /*发布连接类型*/
                releaseConnType(obj);
            } else if ("log".equals(operateKey)) {
                // Opens the log list filtered to rows with id greater than 0.
                FormOpener.showList(this, "isc_api_post_log", new QFilter("id", ">", 0));
            } else if ("pretty".equals(operateKey)) {
                prettyBody(obj);
            } else if ("new".equals(operateKey)) {
                HashMap<String, Object> params = new HashMap<>();
                // A random UUID is passed as the id parameter of the new test tab.
                params.put("id", UUID.randomUUID().toString());
                FormOpener.showTabForm(this, "isc_api_post_test", "", params, null);
            }
        } catch (Throwable e) {
            FormOpener.showErrorMessage(getView(), e);
        }

    }

    public void prettyBody(DynamicObject obj) {
        // JSON bodies are re-parsed and printed with fastjson's pretty flag, XML bodies go through
        // the script functions, and other body types are left unchanged.
        String req_body_text = D.s(obj.getString("req_body_text"));
        if (req_body_text != null) {
            String body_type = obj.getString("body_type");
            if ("application/json".equals(body_type)) {
                String prettyString = JSON.toJSONString(Json.toObject(req_body_text), true);
                getModel().setValue("req_body_text", prettyString);
            } else if ("application/xml".equals(body_type)) {
                // 转义后再拼入单引号字符串字面量
                String escapedText = req_body_text.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\r", "\\r").replace("\n", "\\n");
                // Backslashes are doubled first; otherwise the backslashes added for quotes and
                // newlines would be doubled again. For example a line break becomes the two
                // characters backslash and n, and it's becomes it\'s inside the literal.
                Object prettyObject = Script.compileSimpleScript("String.PrettyXml(" +
                        "String.parseXml(" +
                        "'" +
                        escapedText
                        + "'" +
                        "))").eval();
                getModel().setValue("req_body_text", prettyObject);
            }
        }
    }

    public void releaseConnType(DynamicObject obj) {
        // Needs the curl command stored by a previous send; without it only a tip is shown.
        String curl = obj.getString("curl");
        if (StringUtil.isEmpty(curl)) {
            getView().showTipNotification(ResManager.loadKDString("发送请求生成curl命令后才可发布连接类型", "ApiPostFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            Map<String, Object> params = new HashMap<>();
            // CRLF is turned into LF before the curl text is parsed into an HttpItem, serialized
            // with fastjson and handed to the connection guide as apiModelString.
            params.put("apiModelString", JSON.toJSONString(new HttpItem(curl.replace("\r\n", "\n"))));
            FormOpener.showTabForm(this, "isc_conn_guide", null, params, "");
        }
    }

    public void releaseWebApi(DynamicObject obj) {
        String curl = obj.getString("curl");
        if (StringUtil.isEmpty(curl)) {
            getView().showTipNotification(ResManager.loadKDString("发送请求生成curl命令后才可发布WebApi", "ApiPostFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            // Unlike releaseConnType, the curl text is parsed as stored, with no line-ending
            // change.
            HttpItem item = new HttpItem(curl);
            Map<String, Object> params = new HashMap<>(1);
            params.put("apiModelString", JSON.toJSONString(item));
            FormOpener.showAddNew(this, "isc_apic_webapi", params);
        }
    }


    public void sendRequest() {
        try {
            String url = this.getModel().getDataEntity().getString("url");
            // An empty URL stops the send before anything is built or logged.
            if (StringUtil.isEmpty(url)) {
                getView().showTipNotification("Request Url is Empty");
                return;
            }
            HttpItem httpItem = buildHttpItem();
            String scriptString = new IscHttpFuncGenerator().generate(httpItem, false);
            // The script and curl are stored before evaluation, so they are on the form even when
            // the request fails.
            getModel().setValue("script", scriptString);
            getModel().setValue("curl", new CurlGenerator().generate(httpItem));
            Script script = Script.compile(scriptString);
            // The script result must be a map; result, headers, cookies and responseCode are read
            // from it afterwards.
            Map<String, Object> eval = (Map<String, Object>) script.eval();
            setRespData(eval);
            saveSuccessLog(eval);
            getView().showSuccessNotification("Success");
        } catch (Throwable e) {
            // On failure the log is still saved, with an empty map so its status is null, and the
            // stack trace is shown in the response text view.
            saveSuccessLog(new HashMap<>());
            activeRespBodyEntry();
            getModel().setValue("resp_body_json", ShowStackTraceUtil.getErrorMsg(e));
            getModel().setValue("is_show_resp_body_text", true);
        }
    }


    /**
     * Saves one log row per send, on success and on failure alike, with a new id, the current user
     * and the current time.
     */
    private void saveSuccessLog(Map<String, Object> eval) {

        // 保存日志
        DynamicObject obj = getModel().getDataEntity();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_api_post_log");
        log.set("id", IDService.get().genLongId());
        String url = obj.getString("url");
        log.set("url", url);
        log.set("method", obj.get("method"));
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Timestamp(System.currentTimeMillis()));
        // responseCode from the script result; null when the map lacks it.
        log.set("status", eval.get("responseCode"));

        Map<String, Object> props = new HashMap<>();
        buildApiModel(obj, props);

        // The full form snapshot, entry rows included, is stored as pretty JSON; this is what
        // restorePage later reads back.
        log.set("api_model_tag", Json.toString(props, true));
        log.set("api_model", StringUtil.trim(url, 500));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * Copies every property of object into props; entry properties become lists of row maps built
     * by recursion, so nested entries are captured at any depth.
     */
    private void buildApiModel(DynamicObject object, Map<String, Object> props) {

        DataEntityPropertyCollection properties = object.getDataEntityType().getProperties();

        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                DynamicObjectCollection collection = (DynamicObjectCollection) object.get(name);
                List<Map<String, Object>> rows = new ArrayList<>(collection.size());
                for (DynamicObject obj : collection) {
                    Map<String, Object> row = new HashMap<>();
                    buildApiModel(obj, row);
                    rows.add(row);
                }
                props.put(name, rows);
            } else {
                props.put(name, object.get(name));
            }
        }

        // The password flags are checked on each map separately: a header row with is_head_pwd
        // true loses req_h_param_value, so a restored row gets null for its value.
        if (D.x(props.get("is_url_pwd"))) {
            props.remove("url_param_value");
        }
        if (D.x(props.get("is_head_pwd"))) {
            props.remove("req_h_param_value");
        }
        if (D.x(props.get("is_body_pwd"))) {
            props.remove("req_b_param_example");
        }
    }

    private void activeRespBodyEntry() {
        Tab tabCtrl = getView().getControl("tabap");
        tabCtrl.activeTab("resp_body");
    }

    private void setRespData(Map<String, Object> eval) {
        // The headers come first: the body is parsed by the format their Content-Type names.
        setRespHeader(eval);
        setRespBody(eval);
        // Cookies are independent of the format and are filled last.
        setRespCookie(eval);
    }

    private void setRespCookie(Map<String, Object> eval) {
        DynamicObjectCollection cookieRows = getModel().getDataEntity(true).getDynamicObjectCollection("web_resp_cookie");
        cookieRows.clear();
        // Each cookie in the result map becomes one row with a fresh id; old rows are cleared
        // first.
        Map<String, Object> cookies = (Map<String, Object>) eval.get("cookies");
        for (Map.Entry<String, Object> entry : cookies.entrySet()) {
            DynamicObject object = cookieRows.addNew();
            object.set("resp_h_cookie_key", entry.getKey());
            object.set("resp_h_cookie_value", entry.getValue());
            object.set("id", IDService.get().genLongId());
        }
        getView().updateView("web_resp_cookie");
    }

    private void setRespHeader(Map<String, Object> eval) {
        DynamicObjectCollection headerRows = getModel().getDataEntity(true).getDynamicObjectCollection("web_resp_header");
        headerRows.clear();
        // Each response header becomes one row; getRespContentType reads the Content-Type from
        // these rows.
        Map<String, Object> headers = (Map<String, Object>) eval.get("headers");
        for (Map.Entry<String, Object> entry : headers.entrySet()) {
            DynamicObject object = headerRows.addNew();
            object.set("resp_h_header_key", entry.getKey());
            object.set("resp_h_header_value", entry.getValue());
            object.set("id", IDService.get().genLongId());
        }
        getView().updateView("web_resp_header");
    }

    private void setRespBody(Map<String, Object> eval) {
        DynamicObject obj = getModel().getDataEntity(true);
        String result = D.s(eval.get("result"));
        try {
            FormatType formatType = getRespFormatType();
            // The result is parsed by the response format and re-serialized as JSON for
            // RespHandler, which builds the body rows.
            Map<String, Object> parse = formatType.parse(result);
            DynamicObjectCollection respBody = RespHandler.initRespBody(Json.toString(parse, true), obj);
            // With no rows to show, the text view is turned on so the response stays visible.
            if (respBody.size() == 0) {
                getModel().setValue("is_show_resp_body_text", true);
            }
            obj.set("web_resp_body", respBody);
            getView().updateView("web_resp_body");
            // The text view gets the result re-serialized through Json2 after parsing it as JSON.
            getModel().setValue("resp_body_json", Json2.toString(Json.toObject(result)));
            activeRespBodyEntry();
        } catch (Throwable e) {
            // On any failure the raw result text is shown unchanged.
            getModel().setValue("resp_body_json", result);
        }
    }

    public FormatType getFormatType(String content_type) {
        FormatType formatType;
        // An empty content type falls back to JSON; otherwise the format is looked up from the
        // content type.
        if (StringUtil.isEmpty(content_type)) {
            formatType = FormatType.JSON;
        } else {
            formatType = FormatType.getFormatTypeByContentType(content_type);
        }
        return formatType;
    }

    public String getReqContentType() {
        DynamicObjectCollection web_req_header = getModel().getDataEntity(true).getDynamicObjectCollection("web_req_header");
        String content_type = "";
        // The last row named Content-Type (any case) wins; with no such row the result is "",
        // which getFormatType maps to JSON.
        for (DynamicObject object : web_req_header) {
            if ("Content-Type".equalsIgnoreCase(object.getString("req_h_param_name"))) {
                content_type = object.getString("req_h_param_value");
            }
        }
        return content_type;
    }

    public String getRespContentType() {
        DynamicObjectCollection web_resp_header = getModel().getDataEntity(true).getDynamicObjectCollection("web_resp_header");
        String content_type = "";
        // Same lookup over the response header rows, using their key and value columns.
        for (DynamicObject object : web_resp_header) {
            if ("Content-Type".equalsIgnoreCase(object.getString("resp_h_header_key"))) {
                content_type = object.getString("resp_h_header_value");
            }
        }
        return content_type;
    }


}
