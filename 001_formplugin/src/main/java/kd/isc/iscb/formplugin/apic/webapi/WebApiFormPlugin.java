/*
 * Drives the WebAPI registration form: it fills the record from a chosen data source's connection,
 * or from JSON handed in by the caller, and checks the record before save. It also switches
 * buttons and the script editor between edit and view states. Each child form it opens (variable
 * picker, JSON import, script editor, test) is opened under an action ID. closedCallBack
 * dispatches on that ID to write the returned data back into the matching field or grid. Yes/No
 * confirms go through confirmCallBack by callback ID. Binding order matters: beforeBindData
 * presets the data source, and afterBindData then applies imported JSON before it sets up controls
 * and the URL prefix.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.apic.ApiCommonUtil;
import kd.isc.iscb.formplugin.sf.ScriptTextUtil;
import kd.isc.iscb.formplugin.sf.ServiceFlowFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerModel;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.UrlItem;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.webapi.SessionCache;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * Serves as the form plugin, as the double-click listener for the three parameter grids, and as
 * the F7 listener for the group field. The string constants below tie each opened child form to
 * the closedCallBack branch that consumes its return data.
 */
public class WebApiFormPlugin extends AbstractFormPlugin implements Const, CellClickListener, BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(WebApiFormPlugin.class);
    /**
     * Action IDs for the variable picker opened by double-clicking a value cell; closedCallBack
     * maps each one to the grid and columns that setCell fills.
     */
    private static final String SET_URL_PARAM = "SET_URL_PARAM";
    private static final String SET_HEAD_PARAM = "SET_HEAD_PARAM";
    private static final String SET_BODY_PARAM = "SET_BODY_PARAM";

    /**
     * Form number of the connection-variable picker; its return map is read with the VAR_NAME and
     * VAR_DESC keys.
     */
    private static final String ISC_CONN_VARIABLES = "isc_conn_variables";
    private static final String VAR_NAME = "var_name";
    private static final String VAR_DESC = "var_desc";
    private static final String VAR_TYPE = "var_type";
    /**
     * These keys are both operation keys and callback action IDs: doOperation opens the JSON
     * import form under the same key, and closedCallBack routes the returned text by it.
     */
    private static final String GEN_REQ_MODEL = "gen_req_model";
    private static final String GEN_RESP_MODEL = "gen_resp_model";
    private static final String IMPORT_URL_PARAM = "import_url_param";
    private static final String IMPORT_HEAD_PARAM = "import_head_param";
    /**
     * The same string is the control key, the model field and the callback action ID of each
     * digest script field.
     */
    private static final String IN_DIGEST = "in_digest";
    private static final String OUT_DIGEST = "out_digest";


    /**
     * Hooks double-clicks on the URL parameter, header and body grids so a value cell can open the
     * variable picker. Also registers click handling for the two digest fields and the
     * select_params button, and F7 filtering for the group field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid urlParams = this.getView().getControl("web_url_params");
        urlParams.addCellClickListener(this);

        EntryGrid reqHeader = this.getView().getControl("web_req_header");
        reqHeader.addCellClickListener(this);

        EntryGrid reqBody = this.getView().getControl("web_req_body");
        reqBody.addCellClickListener(this);

        addClickListeners(IN_DIGEST, OUT_DIGEST);

        BasedataEdit groupEdit = this.getView().getControl("group");
        groupEdit.addBeforeF7SelectListener(this);

        addClickListeners("select_params");


    }

    @Override
    public void click(EventObject evt) {
        // Digest fields open a script editor seeded with the field's current value, which returns
        // through closedCallBack under the field key. The select_params button opens the variable
        // picker under urlPath_select, whose result is appended to url_path.
        super.click(evt);
        Object src = evt.getSource();
        String key = ((Control)src).getKey();
        if (IN_DIGEST.equals(key) || OUT_DIGEST.equals(key)) {
            ScriptTextUtil.openDigestScriptForm(getModel().getValue(key), this, key, key);
        } else if (src instanceof Button) {
            if ("select_params".equals(((Button) src).getKey())) {
                // Picker parameters come from the selected data source's connection, so nothing
                // opens until a positive data source id is present.
                long groupId = D.l(getModel().getValue("group_id"));
                if (groupId > 0) {
                    FormOpener.showForm(this, ISC_CONN_VARIABLES, ResManager.loadKDString("选择变量", "WebApiFormPlugin_18", "isc-iscb-platform-formplugin"), getCnVars(), "urlPath_select");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源再选择变量。", "WebApiFormPlugin_19", "isc-iscb-platform-formplugin"));
                }
            }
        }
    }


    /**
     * Runs before the group change is committed, so the new data source id is taken from the
     * change set rather than from the model. If the new data source has no connection link,
     * initUrlPrefixAndType throws KDBizException here.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        if ("group".equals(property)) {
            initUrlPrefixAndType(getNewDatasourceId(e));
        }
    }

    /**
     * Only the first change entry is read; the new value may arrive either as a DynamicObject,
     * whose primary key is used, or as a plain id value.
     */
    private long getNewDatasourceId(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (newValue instanceof DynamicObject) {
            return D.l(((DynamicObject) newValue).getPkValue());
        } else {
            return D.l(newValue);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any exception in these branches is shown in an error dialog instead of propagating to
        // the framework.
        try{
            String property = e.getProperty().getName();
            ChangeData[] changeSet = e.getChangeSet();
            if ("script_mode".equals(property)) {
                initInvokeScriptAdvc();
            } else if ("need_format_result".equals(property)) {
                resetRespBody(e);
            } else if (changeSet.length == 1 && "res_ref".equals(property)) {
                int rowIndex = changeSet[0].getRowIndex();
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("resources", rowIndex);
                if (rowEntity.get("res_ref") != null && StringUtil.isEmpty(D.s(rowEntity.get("res_alias")))) {
                    rowEntity.set("res_alias", ServiceFlowFormPlugin.getRandVarName());
                }
                this.getView().updateView("resources");
            } else if ("is_multipart".equals(property)) {
                // The Content-Type header is rewritten before the body type combo is rebuilt, and
                // both follow the new is_multipart value.
                resetContentTypeHeaderItem();
                WebApiFormUtil.initRequestBodyTypeCombo(this);
            }
        } catch (Exception ex){
            FormOpener.showErrorMessage(this.getView(), ex);
        }
    }

    /**
     * 设置http请求头中的Content-Type
     */
    private void resetContentTypeHeaderItem() {
        // Reuses an existing Content-Type row, matched case-insensitively, or appends a new one
        // with name and description set. Multipart gets a multipart content type with a freshly
        // generated boundary on each call; otherwise the value becomes application/json.
        DynamicObjectCollection headers = getModel().getDataEntity(true).getDynamicObjectCollection("web_req_header");
        DynamicObject item = findContentTypeInHeaders(headers);
        if (item == null) {
            item = headers.addNew();
            item.set("req_h_param_name", "Content-Type");
            item.set("req_h_param_desc", "Content-Type");
        }
        item.set("req_h_param_value", WebApiFormUtil.isMultipart(this) ? Util.generateMultipartContentType(Util.newBoundary()) : "application/json");
        this.getView().updateView("web_req_header");
    }

    /**
     * Scans from the last row backwards, so when several Content-Type rows exist the lowest one is
     * returned and updated; returns null when there is none.
     */
    private DynamicObject findContentTypeInHeaders(DynamicObjectCollection headers) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            DynamicObject item = headers.get(i);
            String headName = D.s(item.get("req_h_param_name"));
            if ("Content-Type".equalsIgnoreCase(headName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Clears the response body grid only when need_format_result goes from true to false.
     * Switching it on, or a change that leaves it false, keeps the rows.
     */
    private void resetRespBody(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        boolean newValue = D.x(changeData.getNewValue());
        boolean oldValue = D.x(changeData.getOldValue());
        if (oldValue && (!newValue)) {
            this.getModel().deleteEntryData("web_resp_body");
            this.getView().updateView("web_resp_body");
        }
    }

    /**
     * 根据数据源所绑定的webapi连接信息设置http连接类型及url前缀
     */
    private void initUrlPrefixAndType(long newDsId) {
        // A positive id loads the data source and sets url_prefix and conn_type from its
        // connection. A non-positive id, as when group is cleared, only resets conn_type and
        // leaves url_prefix as it is.
        if (newDsId > 0) {
            DataSource dataSource = DataSource.get(newDsId);
            long dbLink = dataSource.getDbLink();
            // Without a connection link there is no host or protocol to build the prefix from, so
            // the change is stopped with a business exception.
            if (dbLink <= 0) {
                throw new KDBizException(ResManager.loadKDString("请为当前的数据源配置一个WebApi连接。", "WebApiListPlugin_21", "isc-iscb-platform-formplugin"));
            }
            DynamicObject cn = ConnectionConfig.getConfig(dbLink);
            // url_prefix is written before the factory type is checked. For a non-WebAPI
            // connection the prefix still changes, but conn_type is not set and only a tip is
            // shown.
            this.getModel().setValue("url_prefix", getUrlPrefix(cn));
            ConnectionFactory factory = DatabaseType.find(cn.getString("database_type"));;
            if (factory instanceof WebApiConnectionFactory) {
                this.getModel().setValue("conn_type", Util.queryConnTypeByConn(cn));
            } else {
                String tips = ResManager.loadKDString("只允许选择连接类型为WebApi类的数据源", "WebApiFormPlugin_0", "isc-iscb-platform-formplugin");
                getView().showTipNotification(tips);
            }
        } else {
            this.getModel().setValue("conn_type", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // On Save, each check below can cancel the operation and end the method. The checks run in
        // this order: Content-Type for POST, enabled state (which opens a confirm), url_path
        // syntax, multipart settings, then the invoke script is stored and resource aliases are
        // checked. Modify only runs the enabled-state check.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operationKey = operate.getOperateKey();
        if (operate instanceof Save) {
            String method = D.s(this.getModel().getValue("method"));
            // Content-Type is checked only for POST; the match is case-insensitive, so POST and
            // post are treated alike, and other methods skip it.
            if ("post".equalsIgnoreCase(method)) {
                if (!isContentTypeValid()) {
                    args.setCancel(true);
                    return;
                }
            }
            if (checkEnable(args, "save_disable_webapi", ResManager.loadKDString("WebAPI禁用后才能保存，是否禁用？", "WebApiFormPlugin_1", "isc-iscb-platform-formplugin"))) {
                return;
            }
            try {
                // Runs url_path through Format.parse with an empty variable map; any exception
                // cancels the save and shows the error with its stack trace.
                Format.parse(D.s(getModel().getValue("url_path")), new HashMap<String, Object>());
            } catch (Exception e) {
                FormOpener.showErrorMessage(getView(), ResManager.loadKDString("保存失败。", "WebApiFormPlugin_31", "isc-iscb-platform-formplugin"), ShowStackTraceUtil.getErrorMsg(e));
                args.setCancel(true);
                return;
            }
            if (WebApiFormUtil.checkMultipart(this)) {
                args.setCancel(true);
                return;
            }

            // Stores the invoke script before the alias check, so if that check cancels,
            // invoke_script_tag has already been changed in the model.
            setScriptTag();
            // 脚本模式下校验依赖资源的别名，非脚本模式下清空依赖资源
            handleScriptFunctions(args);
        } else if ("modify".equals(operationKey)) {
            checkEnable(args, "modify_disable_webapi", ResManager.loadKDString("WebAPI禁用后才能修改，是否禁用？", "WebApiFormPlugin_2", "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * Outside script mode every resource row is dropped before saving. In script mode, the first
     * row whose alias CommonUtil.isIllegalString rejects cancels the save and is reported by its
     * 1-based position; for example, index 0 is shown as row 1.
     */
    private void handleScriptFunctions(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection resources = this.getModel().getEntryEntity("resources");
        if(!D.x(this.getModel().getValue("script_mode"))) {
            resources.clear();
        } else{
            for (int i = 0; i < resources.size(); i++) {
                DynamicObject resource = resources.get(i);
                String res_alias = resource.getString("res_alias");
                if (CommonUtil.isIllegalString(res_alias)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("依赖资源分录第 %1$s 行别名命名不规范，只允许以字母、数字或下划线作为元素, 不允许以数字开头，更不允许使用其他特殊字符'%2$s'", "WebApiFormPlugin_20", "isc-iscb-platform-formplugin"), i + 1, res_alias));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Only a saved record, with a non-null and non-zero id, is checked, and its enable flag is
     * read from storage rather than from the form. When enable is 1, the operation is cancelled
     * and a Yes/No confirm is shown whose callback ID tells confirmCallBack what to do next.
     * Returns true only in that case.
     */
    private boolean checkEnable(BeforeDoOperationEventArgs args, String callBackID, String tips) {
        Object apiId = getModel().getValue("id");
        if (apiId != null && Long.parseLong(apiId.toString()) != 0) {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(apiId, "isc_apic_webapi", "enable");
            if (api.getInt("enable") == 1) {
                args.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackID, this);
                getView().showConfirm(tips, MessageBoxOptions.YesNo, confirmCallBacks);
                return true;
            }
        }
        return false;
    }

    /**
     * 对于post请求，只允许配置如下4种类型的content-type
     */
    private boolean isContentTypeValid() {
        // Null means no Content-Type header row exists. A value starting with $ is rejected
        // because the value must be a constant. Otherwise the value must contain one of the
        // accepted media fragments. Each failure shows its own tip and returns false.
        String contentType = getContentType();
        if (contentType == null) {
            getView().showTipNotification(ResManager.loadKDString("请求头中必须包含Content-Type，且参数值应使用常量赋值", "WebApiFormPlugin_5", "isc-iscb-platform-formplugin"));
            return false;
        }
        if (contentType.startsWith("$")) {
            getView().showTipNotification(ResManager.loadKDString("请求头中的Content-Type参数值应使用常量赋值", "WebApiFormPlugin_6", "isc-iscb-platform-formplugin"));
            return false;
        }
        if (!isValid(contentType)) {
            getView().showTipNotification(ResManager.loadKDString("WebAPI登记只支持application/x-www-form-urlencoded、application/json、text/xml、multipart/form-data格式的Content-Type", "WebApiFormPlugin_7", "isc-iscb-platform-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * The checks are case-sensitive substring tests, so values with parameters pass. For example,
     * application/json; charset=UTF-8 contains json, and both text/xml and application/xml contain
     * xml.
     */
    private boolean isValid(String contentType) {
        return contentType.contains("json")
                || contentType.contains("x-www-form-urlencoded")
                || contentType.contains("xml")
                || contentType.contains("multipart/form-data")
                ;
    }

    /**
     * Returns the value of the first header whose name equals content-type, ignoring case, or null
     * when no such row exists.
     */
    private String getContentType() {
        DynamicObjectCollection headers = getModel().getDataEntity(true).getDynamicObjectCollection("web_req_header");
        for (DynamicObject header : headers) {
            if ("content-type".equalsIgnoreCase(header.getString("req_h_param_name"))) {
                return D.s(header.get("req_h_param_value"));
            }
        }
        return null;
    }

    /**
     * 保存api前，将调用脚本更新到api档案的程序段，供其他进行调用
     */
    private void setScriptTag() {
        // In script mode, non-null editor text is stored as written. When script mode is off, or
        // the editor text comes back null, the script is regenerated from the current in-memory
        // entity through WebApi.getInvokeScript.
        DynamicObject obj = getModel().getDataEntity(true);
        boolean isScriptMode = D.x(obj.get("script_mode"));
        CodeEdit invokeTap = this.getView().getControl("invoke_tap");
        String newInvokeScript = D.s(invokeTap.getText());
        if (isScriptMode && newInvokeScript != null) {
            getModel().setValue("invoke_script_tag", newInvokeScript);
        } else {
            WebApi webApi = new WebApi(obj);
            getModel().setValue("invoke_script_tag", webApi.getInvokeScript());
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        // group and conn_type are preset from the caller's parameters before binding, and the
        // source-app isolation is applied afterwards.
        super.beforeBindData(e);
        initDataSource();
        ResourceIsolateUtil.setSourceApp(this.getView(), this.getModel());
    }

    /**
     * 数据源跳转过来，默认带上数据源和webapi连接类型
     */
    private void initDataSource() {
        // conn_type is preset from conn_id only when source_id is present too; without source_id
        // both parameters are ignored.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object source_id = formShowParameter.getCustomParam("source_id");
        if (source_id != null) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(source_id, "isc_data_source");
            getModel().setValue("group", source);
            Object conn_id = formShowParameter.getCustomParam("conn_id");
            if (conn_id != null) {
                getModel().setValue("conn_type", BusinessDataServiceHelper.loadSingle(conn_id, "isc_connection_type"));
            }
        }
    }

    /**
     * Applies only to new records. It fills the header fields and all grids from a Swagger model
     * JSON passed in SwaggerString, and OrderedField keeps the key order of nested JSON objects.
     * The response grid and need_format_result are set only when at least one response row
     * results. The parameter is then cleared, so a later bind does not apply it again over the
     * user's edits.
     */
    private void initDataBySwagger() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String swaggerString = "SwaggerString";
        Object operation_data = formShowParameter.getCustomParam(swaggerString);
        if (operation_data != null && isAddNew()) {
            DynamicObject obj = getModel().getDataEntity(true);
            SwaggerModel swaggerModel = JSON.parseObject(D.s(operation_data), new TypeReference<SwaggerModel>() {
            }, Feature.OrderedField);
            UrlItem urlItem = swaggerModel.getUrlItem();
            obj.set("number", swaggerModel.getNumber());
            obj.set("name", swaggerModel.getName());
            obj.set("url_path", urlItem.getPath());
            obj.set("url_prefix", urlItem.getUrlPrefix());
            obj.set("method", swaggerModel.getMethod());
            obj.set("is_multipart", false);
            obj.set("web_url_params", SwaggerHandler.initUrlParams(swaggerModel.getUrlParams(), obj));
            obj.set("web_req_header", SwaggerHandler.initHeaders(swaggerModel.getHeaders(), obj));
            obj.set("web_req_body", SwaggerHandler.initRequestBody(swaggerModel.getRequestBody(), obj));
            DynamicObjectCollection respBody = SwaggerHandler.initResponseBody(swaggerModel.getResponses(), obj);
            if (respBody.size() > 0) {
                obj.set("need_format_result", true);
                obj.set("web_resp_body", respBody);
            }

            formShowParameter.setCustomParam(swaggerString, null);
            this.getView().updateView();
        }
    }

    /**
     * 登记列表中，点击【登记】按钮跳转到登记页面时，默认带上相关属性值
     */
    @Override
    public void afterBindData(EventObject e) {
        // The two import steps fill the entity first, so the steps after them see the imported
        // values. The URL prefix from the data source is applied last, so when group is set it
        // replaces an imported url_prefix. is_publish is shown as the negation of the stored
        // not_publish flag. Errors are shown instead of thrown.
        super.afterBindData(e);
        try {
            initDataByOperInfo();
            initDataBySwagger();
            initTestBtn();
            initInvokeScriptAdvc();
            setModifyBtnVisible();
            getModel().setValue("is_publish", (!getModel().getDataEntity().getBoolean("not_publish")));
            long dsId = D.l(getModel().getValue("group_id"));
            initUrlPrefixAndType(dsId);
            WebApiFormUtil.initRequestBodyTypeCombo(this);
        } catch (Exception ex){
            FormOpener.showErrorMessage(this.getView(), ex);
        }
    }

    /**
     * New and edited records show Save and unlock the script editor. Viewed records show Modify
     * and the enable button and lock the editor.
     */
    private void setModifyBtnVisible() {
        if (isAddNewOrEdit()) {
            this.getView().setVisible(Boolean.FALSE, "bar_modify");
            this.getView().setVisible(Boolean.FALSE, "btn_enable");
            this.getView().setVisible(Boolean.TRUE, "bar_save");
            this.getView().setEnable(Boolean.TRUE, "invoke_tap");
        } else {
            this.getView().setVisible(Boolean.TRUE, "bar_modify");
            this.getView().setVisible(Boolean.TRUE, "btn_enable");
            this.getView().setVisible(Boolean.FALSE, "bar_save");
            this.getView().setEnable(Boolean.FALSE, "invoke_tap");
        }
    }

    /**
     * True for both new and edit status, unlike isAddNew, which accepts only new records.
     */
    private boolean isAddNewOrEdit() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        return (status == OperationStatus.ADDNEW || status == OperationStatus.EDIT);
    }

    /**
     * The advanced request script panel is visible only in script mode. invoke_script_tag is
     * copied into the editor only when the editor is empty, so text already typed there survives a
     * mode toggle.
     */
    private void initInvokeScriptAdvc() {
        this.getView().setVisible(D.x(getModel().getValue("script_mode")), "advc_req_script");

        CodeEdit invokeTap = this.getView().getControl("invoke_tap");
        String oldText = D.s(invokeTap.getText());
        String newText = D.s(getModel().getValue("invoke_script_tag"));
        if (oldText == null && newText != null) {
            invokeTap.setText(newText);
        }
    }

    private void initTestBtn() {
        // Test and code-generation buttons appear only in debug mode, and even then they are
        // hidden while the bill is in edit status.
        if (Util.isDebugMode()) {
            BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            if (billShowParameter.getBillStatus().equals(BillOperationStatus.EDIT)) {
                this.getView().setVisible(Boolean.FALSE, "btn_test", "btn_gen_code");
            } else {
                this.getView().setVisible(Boolean.TRUE, "btn_test", "btn_gen_code");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "btn_test", "btn_gen_code");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Operation-specific actions run first, with errors shown rather than thrown. Button
        // states change only after an operation result that reports success.
        super.afterDoOperation(args);
        try{
            doOperation(args);
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            resetBtnVisible(args);
        }
    }

    /**
     * After a save the form switches to view status with Modify, test, code and enable buttons
     * shown; after a modify it switches back to edit status. The show parameter is cached after
     * each status change.
     */
    private void resetBtnVisible(AfterDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            this.getView().setVisible(Boolean.TRUE, "bar_modify");
            this.getView().setVisible(Boolean.FALSE, "bar_save");
            this.getView().setEnable(Boolean.FALSE, "invoke_tap");
            this.getView().setVisible(Boolean.TRUE, "btn_test", "btn_gen_code", "btn_enable");
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().cacheFormShowParameter();
        } else if (args.getSource() instanceof Modify) {
            this.getView().setVisible(Boolean.FALSE, "bar_modify", "btn_enable");
            this.getView().setVisible(Boolean.TRUE, "bar_save");
            this.getView().setEnable(Boolean.TRUE, "invoke_tap");
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().cacheFormShowParameter();
        }
    }

    private void doOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // The enable flag is read from the stored record, not the form, and the test form receives
        // only the API id.
        if ("test".equals(operateKey)) {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "isc_apic_webapi", "enable");
            if (!api.getBoolean("enable")) {
                this.getView().showTipNotification(ResManager.loadKDString("请先启用API后再执行测试。", "WebApiFormPlugin_8", "isc-iscb-platform-formplugin"));
                return;
            }
            Map<String, Object> param = new HashMap<>();
            param.put("webapi", this.getModel().getValue("id"));
            FormOpener.showForm(this, "isc_webapi_test", ResManager.loadKDString("API测试", "WebApiFormPlugin_9", "isc-iscb-platform-formplugin"), param, null);
        } else if ("clear_result".equals(operateKey)) {
            CodeEdit result = this.getView().getControl("result");
            result.setText("");
        } else if ("format_result".equals(operateKey)) {
            // Pretty-prints the JSON in the result editor and keeps null map values. Text that
            // Script.parseJson cannot read raises an error, which afterDoOperation shows.
            CodeEdit result = this.getView().getControl("result");
            String text = result.getText();
            String formatStr = JSON.toJSONString(Script.parseJson(text), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
            result.setText(formatStr);
        } else if ("parse_result".equals(operateKey)) {
            // Builds the response grid from the result editor's text, replacing any existing rows,
            // then switches to the response parameter tab.
            CodeEdit result = this.getView().getControl("result");
            String text = result.getText();
            DynamicObject obj = getModel().getDataEntity(true);
            obj.set("web_resp_body", RespHandler.initRespBody(text, obj));
            this.getView().updateView("web_resp_body");
            Tab tabCtrl = this.getView().getControl("tabap1");
            tabCtrl.activeTab("resp_param_tab");
        } else if ("gen_code".equals(operateKey)) {
            // Code snippets are generated from example data of the current unsaved entity and
            // passed to the snippet form as a JSON string.
            DynamicObject obj = getModel().getDataEntity(true);
            WebApi webApi = new WebApi(obj);
            HttpItem httpItem = webApi.generateHttpItemByExampleData();
            HashMap<String, Object> params = new HashMap<>();
            params.put("httpItemStr", JSON.toJSONString(httpItem));
            FormOpener.showForm(this, "isc_code_snippet", ResManager.loadKDString("代码片段", "WebApiFormPlugin_10", "isc-iscb-platform-formplugin"), params, null);
        } else if ("reset_script".equals(operateKey)) {
            // Regenerating discards hand edits, so it waits for the confirm handled in
            // confirmCallBack under reset_script.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("reset_script", this);
            getView().showConfirm(ResManager.loadKDString("重新生成脚本会丢失个人修改部分，请注意做好备份，确定重新生成吗？", "WebApiFormPlugin_11", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
        } else if ("show_log".equals(operateKey)) {
            ApiCommonUtil.openLog(this, args);
        } else if (GEN_REQ_MODEL.equals(operateKey)) {
            // Each import opens the same JSON input form, and the operation key is used as the
            // callback ID that closedCallBack routes on.
            FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入请求模型（json格式）", "WebApiFormPlugin_12", "isc-iscb-platform-formplugin"), new HashMap(), GEN_REQ_MODEL);
        } else if (GEN_RESP_MODEL.equals(operateKey)) {
            FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入响应模型（json格式）", "WebApiFormPlugin_13", "isc-iscb-platform-formplugin"), new HashMap(), GEN_RESP_MODEL);
        } else if (IMPORT_URL_PARAM.equals(operateKey)) {
            FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入URL参数模型（json格式）", "WebApiFormPlugin_14", "isc-iscb-platform-formplugin"), new HashMap(), IMPORT_URL_PARAM);
        } else if (IMPORT_HEAD_PARAM.equals(operateKey)) {
            FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入请求头模型（json格式）", "WebApiFormPlugin_15", "isc-iscb-platform-formplugin"), new HashMap(), IMPORT_HEAD_PARAM);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes ends here, and the cancelled operation stays cancelled.
        if (evt.getResult() != MessageBoxResult.Yes) {
            return;
        }
        try{
            String callback = evt.getCallBackId();
            if ("reset_script".equals(callback)) {
                resetScript();
            } else if ("modify_disable_webapi".equals(callback)) {
                OperationResult result = getView().invokeOperation("disable");
                if (result.isSuccess()) {
                    getView().invokeOperation("modify");
                }
            } else if ("save_disable_webapi".equals(callback)) {
                OperationResult result = getView().invokeOperation("disable");
                if (result.isSuccess()) {
                    getView().showMessage(ResManager.loadKDString("WebAPI已禁用，请再次尝试保存。", "WebApiFormPlugin_16", "isc-iscb-platform-formplugin"));
                }
            }
        } catch (Exception ex){
            FormOpener.showErrorMessage(this.getView(), ex);
        }
    }

    /**
     * Regenerates the script from the in-memory entity and writes it both to invoke_script_tag and
     * to the editor, replacing the editor text.
     */
    private void resetScript() {
        CodeEdit invokeTap = this.getView().getControl("invoke_tap");
        DynamicObject obj = getModel().getDataEntity(true);
        WebApi webApi = new WebApi(obj);
        String invokeScript = webApi.getInvokeScript();
        getModel().setValue("invoke_script_tag", invokeScript);
        invokeTap.setText(invokeScript);
        this.getView().showSuccessNotification(ResManager.loadKDString("已重新生成请求脚本。", "WebApiFormPlugin_17", "isc-iscb-platform-formplugin"));
    }

    /**
     * For new records only, fills the form from an HttpItem JSON passed in apiModelString. number
     * and name take the last path segment, so /api/v1/users gives users; a path without / leaves
     * both unchanged. The parameter is cleared afterwards, as in initDataBySwagger.
     */
    private void initDataByOperInfo() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object operation_data = formShowParameter.getCustomParam("apiModelString");
        if (operation_data != null && isAddNew()) {
            DynamicObject obj = getModel().getDataEntity(true);
            HttpItem httpItem = JSON.parseObject(D.s(operation_data), new TypeReference<HttpItem>() {
            }, Feature.OrderedField);
            UrlItem urlItem = httpItem.getUrlItem();
            String path = urlItem.getPath();
            int i = path.lastIndexOf('/');
            if (i >= 0) {
                String number = path.substring(i + 1);
                obj.set("number", number);
                obj.set("name", number);
            }
            obj.set("url_path", path);
            obj.set("url_prefix", urlItem.getUrlPrefix());
            obj.set("method", httpItem.getHttpMethod());
            obj.set("is_multipart", httpItem.bodyIsFormData());
            obj.set("web_req_header", ReqHeadHandler.initHeaders(httpItem.getHeaders(), obj));
            obj.set("web_url_params", UrlParamHandler.initParams(urlItem.getQueryParamMap(), obj));
            obj.set("web_req_body", ReqHandler.initReqBody(httpItem, obj));
            // need_format_result is switched on only when response rows were produced, and the
            // response grid is replaced only in that case.
            DynamicObjectCollection respBody = RespHandler.initRespBody(httpItem.getResp(), obj);
            if (respBody.size() > 0) {
                obj.set("need_format_result", true);
                obj.set("web_resp_body", respBody);
            }

            formShowParameter.setCustomParam("apiModelString", null);
            this.getView().updateView();
        }
    }

    private boolean isAddNew() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        return (status == OperationStatus.ADDNEW);
    }

    private String getUrlPrefix(DynamicObject cn) {
        String http_protocal = D.s(cn.get("http_protocal"));
        if (http_protocal == null) {
            http_protocal = "http";
        }
        return http_protocal + "://" + cn.getString("server_ip") + ":" + getPort(cn, http_protocal);
    }

    /**
     * A non-positive port falls back to 443 only for an exact lowercase https, and to 80 for
     * anything else.
     */
    private int getPort(DynamicObject cn, String http_protocal) {
        int port = D.i(cn.get("server_port"));
        if (port <= 0) {
            if ("https".equals(http_protocal)) {
                port = 443;
            } else {
                port = 80;
            }
        }
        return port;
    }

    /**
     * Single clicks do nothing; only double clicks open the picker.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    /**
     * A double-click on a value cell of one of the three grids opens the picker under the action
     * ID for that grid; other columns are ignored.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if ("url_param_value".equals(fieldKey)) {
            selectParam(cellClickEvent, SET_URL_PARAM);
        } else if ("req_h_param_value".equals(fieldKey)) {
            selectParam(cellClickEvent, SET_HEAD_PARAM);
        } else if ("req_b_param_value".equals(fieldKey)) {
            selectParam(cellClickEvent, SET_BODY_PARAM);
        }
    }

    /**
     * Same data source check as the select_params button: the picker needs a positive data source
     * id.
     */
    private void selectParam(CellClickEvent cellClickEvent, String callback) {
        long groupId = D.l(getModel().getValue("group_id"));
        if (groupId > 0) {
            FormOpener.showForm(this, ISC_CONN_VARIABLES, ResManager.loadKDString("选择变量", "WebApiFormPlugin_18", "isc-iscb-platform-formplugin"), makeVarListParam(cellClickEvent), callback);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源再选择变量。", "WebApiFormPlugin_19", "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * The clicked row index goes out under $row and comes back in the picker's return map, which
     * is how setCell finds the row to write.
     */
    private Map<String, Object> makeVarListParam(CellClickEvent cellClickEvent) {
        Map<String, Object> param = getCnVars();
        param.put("$row", cellClickEvent.getRow());
        return param;
    }

    /**
     * conn_type must already be set, because its number is read without a null check. A
     * webRespBodyStr custom parameter takes precedence. Otherwise the login info of the data
     * source's connection is fetched through SessionCache and passed as JSON, but only when it is
     * a map.
     */
    private Map<String, Object> getCnVars() {
        DynamicObject connType = getModel().getDataEntity().getDynamicObject("conn_type");
        Map<String, Object> param = new HashMap<>();
        param.put("conn_type", connType.getString("number"));

        if (this.getView().getFormShowParameter().getCustomParam("webRespBodyStr") != null) {
            param.put("webRespBodyStr", this.getView().getFormShowParameter().getCustomParam("webRespBodyStr"));
        } else {
            // Any failure in fetching the session, including a connection whose factory is not a
            // WebApiConnectionFactory, is only logged, so the picker still opens without
            // webRespBodyStr.
            try {
                long ds_id = getModel().getDataEntity().getLong("group_id");
                DataSource dataSource = DataSource.get(ds_id);
                long dbLink = dataSource.getDbLink();
                if (dbLink > 0L) {
                    DynamicObject cfg = ConnectionConfig.getConfig(dbLink);
                    ConnectionWrapper cn = ConnectionManager.getConnection(cfg.getLong("id"));
                    WebApiConnectionFactory factory = (WebApiConnectionFactory) cn.getFactory();
                    Object loginInfo = SessionCache.getLoginInfo(cfg, factory.getLoginScript(), factory.getExtensions());
                    if (loginInfo instanceof Map) {
                        param.put("webRespBodyStr", Json.toString(loginInfo, true));
                    }
                }
            } catch (Throwable e) {
                LOG.warn("获取连接配置session失败", e);
            }
        }

        return param;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Routes each child form's result by its action ID; action IDs not listed here are
        // ignored.
        super.closedCallBack(evt);
        String action = evt.getActionId();
        if (action.equals(SET_URL_PARAM)) {
            setCell(evt, "web_url_params", "url_param_value", "url_param_desc");
        } else if (action.equals(SET_BODY_PARAM)) {
            setCell(evt, "web_req_body", "req_b_param_value", "req_b_param_desc");
        } else if (action.equals(SET_HEAD_PARAM)) {
            setCell(evt, "web_req_header", "req_h_param_value", "req_h_param_desc");
        } else if (action.equals(GEN_REQ_MODEL)) {
            setReqBody(evt);
        } else if (action.equals(GEN_RESP_MODEL)) {
            setRespBody(evt);
        } else if (action.equals(IMPORT_HEAD_PARAM)) {
            setHeadParam(evt);
        } else if (action.equals(IMPORT_URL_PARAM)) {
            setUrlParam(evt);
        } else if (IN_DIGEST.equals(action) || OUT_DIGEST.equals(action)) {
            ScriptTextUtil.retryScriptFormCallBack(evt, this, getModel(), action);
        } else if ("urlPath_select".equals(action)) {
            setUrlPathParam(evt);
        }
    }

    /**
     * Appends #{name} to the current path; for example, /orders with variable id gives
     * /orders#{id}. A result longer than 255 characters is rejected with a tip, and the path stays
     * unchanged.
     */
    private void setUrlPathParam(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> rowData = (Map<String, Object>) returnData;
            String varName = D.s(rowData.get(VAR_NAME));
            String url_path = D.s(this.getModel().getValue("url_path"));
            StringBuilder newPath = new StringBuilder();
            if (url_path != null) {
                newPath.append(url_path);
            }
            if (varName != null) {
                newPath.append("#{").append(varName).append("}");
            }
            String newValue = newPath.toString();
            if (newValue.length() > 255) {
                this.getView().showTipNotification(ResManager.loadKDString("url信息超长，本次插入变量操作已忽略。", "WebApiFormPlugin_30", "isc-iscb-platform-formplugin"));
            } else {
                this.getModel().setValue("url_path", StringUtil.trim(newValue, 255));
            }
        }
    }

    /**
     * Each import handler below replaces the whole grid with rows built from the returned JSON
     * text; a null return leaves the grid as it was.
     */
    private void setUrlParam(ClosedCallBackEvent evt) {
        String dataStr = D.s(evt.getReturnData());
        if (dataStr != null) {
            DynamicObject obj = getModel().getDataEntity(true);
            obj.set("web_url_params", UrlParamHandler.initParams(dataStr, obj));
            this.getView().updateView("web_url_params");
        }
    }

    private void setHeadParam(ClosedCallBackEvent evt) {
        String dataStr = D.s(evt.getReturnData());
        if (dataStr != null) {
            DynamicObject obj = getModel().getDataEntity(true);
            obj.set("web_req_header", ReqHeadHandler.initHeaders(dataStr, obj));
            this.getView().updateView("web_req_header");
        }
    }

    /**
     * Imported response JSON replaces existing response rows in the same way parse_result does,
     * but need_format_result is left unchanged.
     */
    private void setRespBody(ClosedCallBackEvent evt) {
        String respData = D.s(evt.getReturnData());
        if (respData != null) {
            DynamicObject obj = getModel().getDataEntity(true);
            obj.set("web_resp_body", RespHandler.initRespBody(respData, obj));
            this.getView().updateView("web_resp_body");
        }
    }

    private void setReqBody(ClosedCallBackEvent evt) {
        String reqData = D.s(evt.getReturnData());
        if (reqData != null) {
            DynamicObject obj = getModel().getDataEntity(true);
            obj.set("web_req_body", ReqHandler.initReqBody(reqData, obj));
            this.getView().updateView("web_req_body");
        }
    }

    /**
     * Writes the chosen variable name and description into the value and description columns of
     * the row whose index came back in $row; a non-map return does nothing.
     */
    private void setCell(ClosedCallBackEvent evt, String entryName, String varName, String varDesc) {
        Object returnData = evt.getReturnData();
        if (returnData instanceof Map) {
            Map<String, Object> mapData = (Map<String, Object>) returnData;
            DynamicObject row = getModel().getEntryRowEntity(entryName, D.i(mapData.get("$row")));
            row.set(varName, mapData.get(VAR_NAME));
            row.set(varDesc, mapData.get(VAR_DESC));
            this.getView().updateView(entryName);
        }
    }

    /**
     * Restricts the group F7 list to data sources linked to a WebAPI connection, using two
     * queries: first the matching link ids, then the data sources that use those links.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("group".equals(fieldKey)) {
            List<Long> webApiLinkIds = getWebApiLinks();
            Set<Long> webApiDataSourceIds = getWebApiDataSources(webApiLinkIds);
            QFilter qFilter = new QFilter("id", "in", webApiDataSourceIds);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

    }

    /**
     * Loads every database link and keeps only the ids whose database_type resolves to a
     * WebApiConnectionFactory.
     */
    public static List<Long> getWebApiLinks() {
        DynamicObjectCollection links = QueryServiceHelper.query("isc_database_link", "id,database_type", null);
        List<Long> linkIds = new ArrayList<>();
        for (DynamicObject link : links) {
            String databaseType = link.getString("database_type");
            ConnectionFactory factory = DatabaseType.find(databaseType);
            if (factory instanceof WebApiConnectionFactory) {
                linkIds.add(D.l(link.get("id")));
            }
        }
        return linkIds;
    }

    /**
     * Collects the ids of data sources whose dblink is in the given list; the LinkedHashSet drops
     * duplicate ids and keeps the query's order.
     */
    public static Set<Long> getWebApiDataSources(List linkIds) {
        QFilter dblinkFilter = new QFilter("dblink", "in", linkIds);
        DynamicObjectCollection dataSources = QueryServiceHelper.query("isc_data_source", "id", new QFilter[]{dblinkFilter});
        Set<Long> dataSourceIds = new LinkedHashSet<>();
        for (DynamicObject dataSource : dataSources) {
            dataSourceIds.add(D.l(dataSource.get("id")));
        }
        return dataSourceIds;
    }
}
