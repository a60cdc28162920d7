/*
 * Form plugin behind the connection-configuration bill forms. When a form opens it adapts the
 * caption and listeners, after binding it shows or hides buttons and fields, it fills
 * type-specific defaults when the type changes, and before Save it checks required fields for each
 * form id. After a successful save it reopens the detail form in view mode and can create a data
 * source and a connector record keyed by the same number. For form id isc_database_link_common the
 * page is built from the connection type: loadCustomControlMetas injects the layout, getEntityType
 * registers the extra properties, onGetControl supplies the editors, and the collected values are
 * kept as one JSON string in attr_e1, with a marker in attr5. The type id for that layout is
 * looked up in the show parameters, then the page cache, then the saved record.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.dc.cntype.DynamicConfigForCnType;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.InitBindDataUtil;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.connector.ierp.IerpUtil;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class DatabaseLinkFormPlugin extends AbstractFormPlugin {
    /**
     * Field keys, form ids, connection type codes and operation keys shared by the handlers below;
     * the TYPE_* values are compared with the database_type field.
     */
    private static final String ENABLE = "enable";
    private static final String ISC_CONNECTION_TYPE = "isc_connection_type";
    private static final String NUMBER = "number";
    private static final String DB_LINK = "dblink";
    /**
     * Older secret field; migratePwd moves its value into appsecret_new when the new field is
     * empty.
     */
    private static final String APPSECRET = "appsecret";
    private static final String APPSECRET_NEW = "appsecret_new";
    /**
     * Older password field; migratePwd moves its value into newpwd, and the required-field checks
     * read only newpwd.
     */
    private static final String FIELD_SECRET_KEY = "password";
    private static final String DUM_LINK = "dum_link";
    private static final String TYPE_EAS = "eas";
    private static final String TYPE_DB_PROXY = "db_proxy";
    private static final String TYPE_SAP_PROXY = "SAP-RFC-Proxy";
    private static final String TYPE_IERP = "ierp";
    private static final String ISC_DATABASE_LINK = "isc_database_link";
    /**
     * Used both as an operation key in afterDoOperation and as the confirm callback id, so
     * confirmCallBack can tell its own dialog apart.
     */
    private static final String OP_CREATE_DATA_SOURCE = "create_data_source";
    private static final String USER = "user";
    private static final String NEW_CIPHER = "newpwd";
    private static final String STATE = "state";
    private static final String HTTP_PROTOCAL = "http_protocal";
    private static final String SERVER_PORT = "server_port";
    private static final String SERVER_IP = "server_ip";
    private static final String DATABASE_TYPE = "database_type";
    private static final String DATA_CENTER = "data_center";
    private static final String SELECT_DC = "select_dc";
    private static final int MAX_COUNT_OF_COMBO = 15;

    // 不需要提示比较是否修改的字段列表
    private static final Set<String> FIELDS_NEED_NOT_COMPARE = new HashSet<>(Arrays.asList(
            // 修改时间
            "modifytime",
            // 名称
            "name",
            // 许可信息
            "license_info",
            // 许可编号
            "license_sn",
            // 软件伙伴
            "isv",
            // 创建时间
            "createtime",
            // 创建人
            "creator",
            // 修改人
            "modifier",
            // 链接类型
            DUM_LINK,
            // EAS链接类型密码修改提示
            "eas_tips"
    ));

    /**
     * Runs before the form is built; only the caption is touched here.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();

        Map<String, Object> params = formShowParameter.getCustomParams();
        String number = D.s(params.get(NUMBER));
        // The caption changes only when the number param is exactly K3Cloud-API; any other number,
        // or no number at all, keeps the form's configured caption.
        if (StringUtils.isNotEmpty(number)) {
            if (number.equals("K3Cloud-API")) {
                formShowParameter.setCaption(ResManager.loadKDString("星空企业版-API连接配置", "DatabaseLinkFormPlugin_0", "isc-iscb-platform-formplugin"));
            }
        }
    }

    /**
     * The data_center button always gets a click listener. The two extra configuration buttons are
     * listened to only on the udf and imap forms, and click() sends both to handleExtendConfig.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(DATA_CENTER);
        if (isUserDefineDatabaseType()) {
            this.addClickListeners("edit_config_ap");
        }
        if (isImapDatabaseType()) {
            this.addClickListeners("edit_config_iam");
        }
        // Forms without a dum_link field return no control here, so the F7 detail listener is
        // attached only when the field exists.
        BasedataEdit dum_link = getView().getControl(DUM_LINK);
        if (dum_link != null) {
            // Before the basedata detail opens, the open style of the control's view show
            // parameter is set to Modal.
            dum_link.addBeforeF7ViewDetailListener(new Consumer<BeforeF7ViewDetailEvent>() {
                @Override
                public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
                    BasedataEdit basedataEdit = (BasedataEdit)beforeF7ViewDetailEvent.getSource();
                    FormShowParameter formShowParameter = basedataEdit.getView().getFormShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                }
            });
        }
    }

    /**
     * Clicks are routed by control key. The type is read first because the data-center branch
     * needs it.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String type = (String) this.getModel().getValue(DATABASE_TYPE);
        Control src = (Control) evt.getSource();
        String key = src.getKey();
        if (DATA_CENTER.equals(key)) {
            try {
                // Queries the remote server for its data centers, using the protocol, host and
                // port currently in the data entity, which may be unsaved. The pick list returns
                // through closedCallBack with action select_dc.
                if (TYPE_EAS.equals(type)) {
                    Map<String, Object> params = new HashMap<>();

                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    String server_ip = dataEntity.getString(SERVER_IP);
                    String server_port = dataEntity.getString(SERVER_PORT);
                    String protocal = dataEntity.getString(HTTP_PROTOCAL);
                    params.put("dc_list", Util.getDataCenterList(protocal, server_ip, server_port));
                    FormOpener.showForm(this, "isc_datacenter_list", getDataCenterListCaption(), params, SELECT_DC);
                } else if ("k3cloud".equals(type)) {
                    Map<String, Object> params = new HashMap<>(12);
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    String ip = dataEntity.getString(SERVER_IP);
                    String port = dataEntity.getString(SERVER_PORT);
                    String protocal = dataEntity.getString(HTTP_PROTOCAL);
                    String app = dataEntity.getString("web_app");
                    params.put("dc_list", K3CloudUtil.getDataCenterList(protocal, ip, port, app));
                    FormOpener.showForm(this, "isc_datacenter_list", getDataCenterListCaption(), params, SELECT_DC);
                } else {
                    this.getView().showMessage(ResManager.loadKDString("非EAS、k3cloud连接类型暂不支持选择数据中心，请手工输入", "DatabaseLinkFormPlugin_1", "isc-iscb-platform-formplugin"));
                }
            } catch (Throwable e) {
                FormOpener.showErrorMessage(this.getView(), e);
            }
        } else if ("edit_config_ap".equals(key)) {
            handleExtendConfig();
        } else if ("edit_config_iam".equals(key)) {
            handleExtendConfig();
        }
    }

    /**
     * Opens the parameter editor with the raw attr9 text. The dialog's return string comes back
     * through closedCallBack under action config_str and replaces attr9.
     */
    private void handleExtendConfig() {
        try {
            String configStr = D.s(getModel().getValue("attr9"));
            Map<String, Object> param = new HashMap<>(1);
            param.put("configuration", configStr);
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // edit is true only in ADDNEW or EDIT status; in any other status, such as VIEW, false
            // is passed to the dialog.
            boolean edit = status == OperationStatus.ADDNEW || status == OperationStatus.EDIT;
            param.put("edit", edit);
            FormOpener.showForm(this, "isc_param_custom_config", null, param, "config_str");
        } catch (Throwable e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Only the Save operation is handled. The current-account notice is only a tip and does not
     * cancel; the form-id checks that follow are what can cancel the save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            String account = D.s(this.getModel().getValue("account"));
            String tenant = D.s(this.getModel().getValue("tenant"));
            if (ContextUtil.isCurrentContext(account, tenant)) {
                getView().showTipNotification(ResManager.loadKDString("检测到配置项为当前账套和租户，建立当前账套类型连接即可。", "DatabaseLinkFormPlugin_2", "isc-iscb-platform-formplugin"));
            }

            // Exactly one check runs, picked by form id; form ids not listed here save without a
            // required-field check.
            String formId = this.getView().getFormShowParameter().getFormId();
            if ("isc_database_link_eas".equals(formId)) {
                this.checkEASConfig(args);
            } else if ("isc_database_link_k3cloud".equals(formId)) {
                checkK3CloudLinkInfo(args);
            } else if ("isc_database_link_pgsql".equals(formId)
                    || "isc_database_link_pgnew".equals(formId)) {
                this.checkPgSQLConfig(args);
            } else if ("isc_database_link_ierpapi".equals(formId)) {
                this.checkIerpApiConfig(args);
            } else if ("isc_database_link_dm".equals(formId)) {
                this.checkDmConfig(args);
            } else if ("isc_database_link_curdb".equals(formId)) {
                this.checkCurrentDBConfig(args);
            } else if ("isc_database_link_ierp".equals(formId)) {
                this.checkIerpConfig(args);
            } else if ("isc_database_link_self".equals(formId)) {
                checkIsExistsSelf(args);
            } else if ("isc_database_link_udf".equals(formId)) {
                checkUdfDbLinkConfig(args);
            } else if ("isc_database_link_pop3".equals(formId)) {
                checkPop3Config(args);
            } else if ("isc_database_link_imap".equals(formId)) {
                checkImapConfig(args);
            } else if ("isc_database_link_smtp".equals(formId)) {
                checkSmtpConfig(args);
            }

            if (!args.isCancel()) {
                // 保存时，禁用测试状态
                this.getModel().setValue(STATE, null);
            }
            // These steps run even when a check above has cancelled the save.
            ConnectorUtil.setCurrentAccount(args, this.getModel());
            // On the common form the dynamic values are serialized into attr_e1 and attr5 gets the
            // marker. On other forms attr5 is an ordinary field (pop3 and imap require it), so a
            // marker left there from earlier is blanked.
            if (isCustomPage()) {
                setJsonDataToSave(args);
            } else if ("@#is_custom_page".equals(getModel().getValue("attr5"))) {
                getModel().setValue("attr5", "");
            }
        }
    }

    /**
     * All eight values must be present. A port that converts to 0 counts as missing, so an unset
     * port or port 0 both cancel.
     */
    private void checkPop3Config(BeforeDoOperationEventArgs args) {

        if (StringUtils.isEmpty(D.s(this.getModel().getValue(SERVER_IP))) || D.i(this.getModel().getValue(SERVER_PORT)) == 0
                || StringUtil.isEmpty(D.s(this.getModel().getValue("attr2")))
                || StringUtil.isEmpty(D.s(this.getModel().getValue(NEW_CIPHER)))
                || StringUtil.isEmpty(D.s(this.getModel().getValue(USER)))
                || StringUtil.isEmpty(D.s(this.getModel().getValue("attr5")))
                || StringUtil.isEmpty(D.s(this.getModel().getValue("charset")))
                || StringUtil.isEmpty(D.s(this.getModel().getValue("attr8")))) {
            this.getView().showErrorNotification(ResManager.loadKDString("收邮件服务器、收邮件端口号、登录用户、登录密码、收邮件SSL、邮件打开方式、字符集、最大可读文件大小为必填项。", "DatabaseLinkFormPlugin_9", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }

    }

    /**
     * Same required set and message as the pop3 check.
     */
    private void checkImapConfig(BeforeDoOperationEventArgs args) {
        if (StringUtils.isEmpty(D.s(this.getModel().getValue(SERVER_IP))) || D.i(this.getModel().getValue(SERVER_PORT)) == 0
                || StringUtil.isEmpty(D.s(this.getModel().getValue("attr2")))
                || StringUtil.isEmpty(D.s(this.getModel().getValue(NEW_CIPHER)))
                || StringUtil.isEmpty(D.s(this.getModel().getValue(USER)))
                || StringUtil.isEmpty(D.s(this.getModel().getValue("attr5")))
                || StringUtil.isEmpty(D.s(this.getModel().getValue("charset")))
                || StringUtil.isEmpty(D.s(this.getModel().getValue("attr8")))) {
            this.getView().showErrorNotification(ResManager.loadKDString("收邮件服务器、收邮件端口号、登录用户、登录密码、收邮件SSL、邮件打开方式、字符集、最大可读文件大小为必填项。", "DatabaseLinkFormPlugin_9", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Six values are required; unlike pop3 and imap, attr5 and attr8 are not checked for the
     * sending side.
     */
    private void checkSmtpConfig(BeforeDoOperationEventArgs args) {
        if (StringUtils.isEmpty(D.s(this.getModel().getValue(SERVER_IP))) || D.i(this.getModel().getValue(SERVER_PORT)) == 0
                || StringUtil.isEmpty(D.s(this.getModel().getValue("attr2")))
                || StringUtil.isEmpty(D.s(this.getModel().getValue("charset")))
                || StringUtil.isEmpty(D.s(this.getModel().getValue(NEW_CIPHER)))
                || StringUtil.isEmpty(D.s(this.getModel().getValue(USER)))) {
            this.getView().showErrorNotification(ResManager.loadKDString("发邮件服务器、发邮件端口号、登录用户、登录密码、字符集、发邮件SSL为必填项。", "DatabaseLinkFormPlugin_8", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }

    }

    /**
     * attr7 holds the JDBC URL and attr8 the driver class, and both must be present.
     */
    private void checkUdfDbLinkConfig(BeforeDoOperationEventArgs args) {
        String jdbcUrl = D.s(this.getModel().getValue("attr7"));
        String className = D.s(this.getModel().getValue("attr8"));
        if (jdbcUrl == null || className == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("URL、驱动类全路径名为必填项。", "DatabaseLinkFormPlugin_43", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        } else if (jdbcUrl.startsWith("jdbc:postgresql://") || className.equals("org.postgresql.Driver")) {
            this.getView().showTipNotification(ResManager.loadKDString("请使用PostgreSQL（新版）连接类型登记PG数据库连接。", "DatabaseLinkFormPlugin_44", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }

    }


    /**
     * Stops a second link of type self from being added through this form, but only for new
     * records outside development data.
     */
    public void checkIsExistsSelf(BeforeDoOperationEventArgs args) {

        long id = D.l(this.getModel().getValue("id"));

        if (id != 0) { // 编辑的时候不再处理
            return;
        }

        QFilter qFilter = new QFilter("dum_link.number", "=", "self");

        String source_app = D.s(this.getView().getFormShowParameter().getCustomParam("source_app"));

        // Any source_app custom param skips the check, whatever its value.
        if (source_app != null) { // 开发态数据不进行该检查
            return;
        }

        // Matches any stored link whose dum_link type number is self.
        boolean exists = QueryServiceHelper.exists(ISC_DATABASE_LINK, new QFilter[]{qFilter});

        if (exists) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("已存在当前账套的连接配置，请复用该连接配置。", "DatabaseLinkFormPlugin_40", "isc-iscb-platform-formplugin"));
        }
    }

    private void checkIerpConfig(BeforeDoOperationEventArgs args) {

        // The port must convert to a non-zero value, and every other listed value must be
        // non-empty; one missing value cancels the whole save.
        if (StringUtils.isEmpty(D.s(this.getModel().getValue(SERVER_IP))) || D.i(this.getModel().getValue(SERVER_PORT)) == 0 ||
                StringUtil.isEmpty(D.s(this.getModel().getValue("account"))) ||
                StringUtil.isEmpty(D.s(this.getModel().getValue("tenant"))) ||
                StringUtil.isEmpty(D.s(this.getModel().getValue("appid"))) ||
                StringUtil.isEmpty(D.s(this.getModel().getValue(APPSECRET_NEW))) ||
                StringUtil.isEmpty(D.s(this.getModel().getValue(USER))) ||
                StringUtil.isEmpty(D.s(this.getModel().getValue(NEW_CIPHER))) ||
                StringUtil.isEmpty(D.s(this.getModel().getValue("ierp_proxy_user")))) {
            this.getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、账套ID、租户ID、开放应用编码、开放应用密码、远端苍穹登录用户、远端苍穹用户密码、当前账套回调代理用户、登录用户、登录密码为必填项。", "DatabaseLinkFormPlugin_30", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Serializes every dynamic parameter to JSON and limits its total character length. For
     * example, a 2001-character string cancels the save and shows the detail dialog, while a
     * string of exactly 2000 is stored.
     */
    private void setJsonDataToSave(BeforeDoOperationEventArgs eventArgs) {
        String json = getJsonDataFromPage();
        int length = json.length();
        int limit = 2000;
        if (length > limit) {
            // The limit is concatenated into the resource text before formatting, and the current
            // length fills %s.
            String title = String.format(ResManager.loadKDString("自定义鉴权参数的长度总和不能超过" + limit + "，当前%s。", "DatabaseLinkFormPlugin_31", "isc-iscb-platform-formplugin"), length)
                    + "\n" + ResManager.loadKDString("请点击详情查看解决办法", "DatabaseLinkFormPlugin_32", "isc-iscb-platform-formplugin");

            String detail = String.format(ResManager.loadKDString("自定义鉴权参数的key和value组成的json串长度总和不能超过" + limit + "，当前%s。", "DatabaseLinkFormPlugin_33", "isc-iscb-platform-formplugin"), length)
                    + "\n" + ResManager.loadKDString("建议:", "DatabaseLinkFormPlugin_34", "isc-iscb-platform-formplugin")
                    + "\n" + ResManager.loadKDString("1.连接类型参数分录的编码设置不要过长。", "DatabaseLinkFormPlugin_35", "isc-iscb-platform-formplugin")
                    + "\n" + ResManager.loadKDString("2.连接配置填写的参数中若有空格和回车，可清除后再尝试保存", "DatabaseLinkFormPlugin_36", "isc-iscb-platform-formplugin");
            FormOpener.showErrorMessage(this.getView(), title, detail);
            eventArgs.setCancel(true);
        } else {
            // attr5 gets the marker only when the JSON fits; a cancelled save leaves both fields
            // unchanged.
            getModel().setValue("attr_e1", json);
            getModel().setValue("attr5", "@#is_custom_page");
        }
    }

    private String getJsonDataFromPage() {
        // The type id selects which parameter definitions collectConfigData reads from the model.
        String id = getCnTypeID();
        DynamicConfigForCnType config = new DynamicConfigForCnType(id);
        Map<String, Object> map = config.collectConfigData(getModel());
        return Json.toString(map);
    }

    /**
     * 得到连接类型
     */
    private String getCnTypeID() {
        // 参数中拿
        String id = D.s(getView().getFormShowParameter().getCustomParams().get(DUM_LINK));
        // A missing dum_link param, as on a record opened only by primary key, falls back to the
        // page cache and then to the stored record.
        if (id == null) {
            // 缓存中拿
            id = getTypeIDFromCache();
        }
        return id;
    }

    /**
     * 如果参数中丢失连接类型，就从缓存中获得
     */
    private String getTypeIDFromCache() {
        IFormView view = getView();
        // With no view available, or no cached entry, the id is loaded from the database.
        if (view != null) {
            String id = view.getPageCache().get(DUM_LINK);
            if (id != null) {
                return id;
            }
        }
        // 如果缓存也为空，则从数据库中拿
        return getTypeIDByLinkID();
    }


    /**
     * 根据连接ID，从数据库中查出链接类型，并放入缓存。
     */
    private String getTypeIDByLinkID() {
        // Assumes a bill show parameter whose pk points to a saved link with a dum_link value. The
        // id is cached so that later calls on the same page skip this database read.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object linkID = billShowParameter.getPkId();
        DynamicObject link = BusinessDataServiceHelper.loadSingle(linkID, ISC_DATABASE_LINK);
        String id = D.s(link.getDynamicObject(DUM_LINK).getPkValue());
        getView().getPageCache().put(DUM_LINK, id);
        return id;
    }

    private void checkDmConfig(BeforeDoOperationEventArgs args) {
        // Port, host, user and newpwd are required for dm links.
        if (StringUtils.isEmpty(D.s(this.getModel().getValue(SERVER_IP))) || D.i(this.getModel().getValue(SERVER_PORT)) == 0
                || StringUtil.isEmpty(D.s(this.getModel().getValue(NEW_CIPHER))) || StringUtil.isEmpty(D.s(this.getModel().getValue(USER)))) {
            this.getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、登录用户、登录密码为必填项。", "DatabaseLinkFormPlugin_10", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }

    }

    private void checkCurrentDBConfig(BeforeDoOperationEventArgs args) {
        // attr1 is the only value required for a current-database link.
        if (StringUtil.isEmpty(D.s(this.getModel().getValue("attr1")))) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前数据库连接器：分库标识为必填项。", "DatabaseLinkFormPlugin_11", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    private void checkIerpApiConfig(BeforeDoOperationEventArgs args) {
        // Unlike the other remote checks, the port is not required here, and no password field is
        // checked.
        if (StringUtils.isEmpty(D.s(this.getModel().getValue(SERVER_IP))) || StringUtil.isEmpty(D.s(this.getModel().getValue("appid"))) || StringUtil.isEmpty(D.s(this.getModel().getValue("account"))) || StringUtil.isEmpty(D.s(this.getModel().getValue(USER)))) {
            this.getView().showErrorNotification(ResManager.loadKDString("苍穹-API连接器：服务器IP或域名、开放应用编码、账套ID、登录用户为必填项。", "DatabaseLinkFormPlugin_12", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    private void checkPgSQLConfig(BeforeDoOperationEventArgs args) {
        // Besides host, port and credentials, the PostgreSQL forms require sql_database.
        if (StringUtils.isEmpty(D.s(this.getModel().getValue(SERVER_IP))) || D.i(this.getModel().getValue(SERVER_PORT)) == 0
                || StringUtil.isEmpty(D.s(this.getModel().getValue(NEW_CIPHER))) || StringUtil.isEmpty(D.s(this.getModel().getValue(USER)))
                || StringUtil.isEmpty(D.s(this.getModel().getValue("sql_database")))) {
            this.getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、登录用户、登录密码、数据库名为必填项。", "DatabaseLinkFormPlugin_42", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    private void checkEASConfig(BeforeDoOperationEventArgs args) {
        // The proxy-user check below runs even when this check has already cancelled, so two
        // notifications can appear on one save.
        if (StringUtils.isEmpty(D.s(this.getModel().getValue(SERVER_IP))) || D.i(this.getModel().getValue(SERVER_PORT)) == 0
                || StringUtil.isEmpty(D.s(this.getModel().getValue(DATA_CENTER)))
                || StringUtil.isEmpty(D.s(this.getModel().getValue(USER)))) {
            this.getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、数据中心、登录用户为必填项。", "DatabaseLinkFormPlugin_13", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
        long ierpProxyUser = D.l(this.getModel().getValue("ierp_proxy_user_id"));
        // An id of 0 or less means no proxy user was selected, which cancels too.
        if (ierpProxyUser > 0) {
            // 选择当前用户后，在该处验证用户是否有用户名，看看用户的有效性
            DynamicObject user = BusinessDataServiceHelper.loadSingle(ierpProxyUser, "bos_user", "username");
            // A selected user without a username is cleared from the form, so the user has to pick
            // again before saving.
            if (StringUtil.isEmpty(D.s(user.get("username")))) {
                this.getModel().setValue("ierp_proxy_user", null);
                this.getView().showErrorNotification(ResManager.loadKDString("代理用户无用户名，请重新选择。", "DatabaseLinkFormPlugin_14", "isc-iscb-platform-formplugin"));
                args.setCancel(true);
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择当前账套回调代理用户。", "DatabaseLinkFormPlugin_15", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Cached cookies for this entity are dropped on every save attempt, before validation and
     * whether or not it passes.
     */
    private void checkK3CloudLinkInfo(BeforeDoOperationEventArgs args) {
        cleanK3CloudCookies();
        checkK3CloudDBLink(args);
    }

    private void checkK3CloudDBLink(BeforeDoOperationEventArgs args) {
        Object server_ip = this.getModel().getValue(SERVER_IP);
        Object server_port = this.getModel().getValue(SERVER_PORT);
        Object user = this.getModel().getValue(USER);
        String newpwd = (String) this.getModel().getValue(NEW_CIPHER);
        Object dc = this.getModel().getValue(DATA_CENTER);
        Object web_app = this.getModel().getValue("web_app");
        // Each raw value is tested with ObjectUtils.isEmpty; one empty value cancels the save.
        if (ObjectUtils.isEmpty(server_ip) || ObjectUtils.isEmpty(server_port) || ObjectUtils.isEmpty(user) || ObjectUtils.isEmpty(newpwd) || ObjectUtils.isEmpty(dc) || ObjectUtils.isEmpty(web_app)) {
            this.getView().showErrorNotification(ResManager.loadKDString("服务器IP或域名、服务器端口、登录用户、登录密码、数据中心、web应用名为必填项，请检查存在未填选项。", "DatabaseLinkFormPlugin_16", "isc-iscb-platform-formplugin"));
            args.setCancel(true);
        }

    }

    private void cleanK3CloudCookies() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity != null) {
            CookieCache.remove(dataEntity);
        }
    }


    /**
     * Runs after the operation, branching on its key. Only save and delete refresh the license
     * cache, and only a successful save runs the post-save steps. Any exception from a branch is
     * shown as an error dialog instead of being propagated.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

        try {
            String operateKey = args.getOperateKey();
            // The custom params are read before the switch because guide-mode handling needs them
            // on both save and modify.
            if ("view_access_key".equals(operateKey)) {
                getAccessKey();
            } else if ("test".equals(operateKey)) {
                testConnection();
            } else if ("get_datacenter_list".equals(operateKey)) {
                openDataCenterListForm();
            } else if ("save".equals(operateKey) || "delete".equals(operateKey)) {
                IscLicenseUtil.refreshCache();
                if ("save".equals(operateKey)) {
                    // 保存操作
                    if (isSuccess(args)) { // 保存成功后才打开
                        // Order matters: the license notice and the detail form come first, then
                        // the VIEW status, then guide-mode button states, callback visibility, and
                        // last the data source and connector, which need the id assigned by the
                        // save.
                        this.checkLicense();
                        openDetailForm();
                        this.getView().setStatus(OperationStatus.VIEW);
                        dealGuideMode(params, operateKey);
                        setCallbackVisible(this.getModel().getValue(DATABASE_TYPE));
                        saveDataSource();
                        saveIscxConnector();
                    }
                }
            } else if (OP_CREATE_DATA_SOURCE.equals(operateKey)) {
                autoCreateDataSource();
            } else if ("modify".equals(operateKey)) {
                // Modify only changes the page status to EDIT and updates guide-mode state; no
                // data is reloaded.
                this.getView().setStatus(OperationStatus.EDIT);
                dealGuideMode(params, operateKey);
            } else if ("get_sp_time".equals(operateKey)) {
                getConnectorInfo();
            } else if ("check_deploy_info".equals(operateKey)) {
                showDeployInfo(args);
            } else if ("getcallbackurl".equals(operateKey)) {
                // The callback URL comes from a remote business service called with the link id,
                // and its result is shown as plain text.
                Object res = DispatchServiceHelper.invokeBizService("isc", "kem", "kemEncryptionService", "getBaseAuthUrl", new Object[]{this.getModel().getValue("id")});
                String url = D.s(res);
                Map<String, Object> p = new HashMap<>();
                p.put("content", url);
                FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("回调地址", "DatabaseLinkListPlugin_38", "isc-iscb-platform-formplugin"), p, null);
            } else if ("callback_test".equals(operateKey)) {
                DatabaseLinkUtil.callbackTest(this, args);
            }
        } catch (Throwable e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Builds the number used to find or create the companion records. For example, number demo
     * with source_app app1 gives demo_app1, and without source_app it is just demo.
     */
    private String getFilterNumber() {
        String number = D.s(getModel().getValue(NUMBER));
        String source_app = D.s(getModel().getValue("source_app"));
        if (source_app != null) {
            return number + '_' + source_app;
        }
        return number;
    }

    /**
     * Runs only when the autoCreateIscxConnector custom param is truthy. A connector that already
     * has the same number is left untouched, so saving again does not create a second one.
     */
    private void saveIscxConnector() {
        Object autoIscxConnector = this.getView().getFormShowParameter().getCustomParam("autoCreateIscxConnector");
        if (!D.x(autoIscxConnector)) {
            return;
        }
        String number = getFilterNumber();
        DynamicObject connector = BusinessDataServiceHelper.loadSingle("iscx_connector", new QFilter[]{new QFilter(NUMBER, "=", number)});
        if (connector == null) {
            connector = BusinessDataServiceHelper.newDynamicObject("iscx_connector");
            connector.set(NUMBER, number);
            connector.set("name", D.s(getModel().getValue("name")));
            connector.set("type", ISC_DATABASE_LINK);
            // The connection points back to this link by id, which is set only after a successful
            // save.
            connector.set("connection", D.l(getModel().getValue("id")));
            connector.set("source_app", D.s(getModel().getValue("source_app")));
            connector.set("creator", RequestContext.get().getCurrUserId());
            connector.set("id", IDService.get().genLongId());
            ConnectorUtil.save(connector);
        }

    }

    /**
     * Runs only when the autoCreateDataSource custom param is truthy. Like the connector, the data
     * source is created once per number and never overwritten.
     */
    private void saveDataSource() {

        Object autoDataSource = this.getView().getFormShowParameter().getCustomParam("autoCreateDataSource");

        if (!D.x(autoDataSource)) {
            return;
        }

        String number = getFilterNumber();

        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle("isc_data_source", new QFilter[]{new QFilter(NUMBER, "=", number)});

        if (dataSource == null) {
            dataSource = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
            dataSource.set(NUMBER, number);
            dataSource.set("name", this.getModel().getValue("name"));
            dataSource.set("type", ISC_DATABASE_LINK);
            dataSource.set("dblink_id", D.l(this.getModel().getValue("id")));
            // The connection type comes from the show parameter's number, not from the model's
            // database_type.
            dataSource.set("connection_type", D.s(this.getView().getFormShowParameter().getCustomParam(NUMBER)));
            dataSource.set("isv", this.getModel().getValue("isv"));
            // New data sources start enabled with status C.
            dataSource.set(ENABLE, 1);
            dataSource.set("status", "C");
            dataSource.set("source_app", D.s(this.getModel().getValue("source_app")));
            dataSource.set("creator", RequestContext.get().getCurrUserId());
            dataSource.set("id", IDService.get().genLongId());
            ConnectorUtil.save(dataSource);
        }

    }

    private void showDeployInfo(AfterDoOperationEventArgs args) {
        // Nothing opens when no id can be resolved from the operation.
        long dblinkId = D.l(FormOpener.getSelectedId(this, args));
        if (dblinkId != 0) {
            Map<String, Object> params = new HashMap<>();
            params.put("id", dblinkId);
            FormOpener.showForm(this, "isc_connector_info", ResManager.loadKDString("检查部署信息", "DatabaseLinkListPlugin_26", "isc-iscb-platform-formplugin"), params, null);
        }
    }

    /**
     * Works only in guide mode and writes into the parent view's page cache, so a parent view must
     * exist. Called with a null key from afterBindData, it only adjusts button visibility.
     */
    private void dealGuideMode(Map<String, Object> params, String key) {
        if (D.x(params.get("is_guide_mode"))) {
            if ("save".equals(key)) {
                // After a save the parent wizard learns the new link id and page id, and its test
                // state is reset to false.
                this.getView().getParentView().getPageCache().put("wizard_data_base_link_id", D.s(this.getModel().getValue("id")));
                this.getView().getParentView().getPageCache().put("current_mode", "view_link_form");
                this.getView().getParentView().getPageCache().put("pageid", this.getView().getPageId());
                this.getView().getParentView().getPageCache().put("teststate", "false");
            } else if ("modify".equals(key)) {
                // Editing clears the link id the wizard holds and puts it in edit_link mode.
                this.getView().getParentView().getPageCache().put("wizard_data_base_link_id", null);
                this.getView().getParentView().getPageCache().put("current_mode", "edit_link");
            }

            // In test_link mode only the test button is offered. Otherwise the update param
            // decides whether modify and save stay visible. In guide mode the close button is
            // always hidden.
            if ("test_link".equals(this.getView().getParentView().getPageCache().get("current_mode"))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"test_connection"});
            } else {
                if (!D.x(params.get("update"))) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify", "bar_save"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"bar_modify", "bar_save"});
                }
                this.getView().setVisible(Boolean.FALSE, new String[]{"test_connection"});
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_close"});
        }
    }

    private boolean isSuccess(AfterDoOperationEventArgs args) {
        // A null operation result counts as failure, so the post-save steps are skipped.
        return args.getOperationResult() != null && args.getOperationResult().isSuccess();
    }

    /**
     * The eas result goes into the selectable list. The ierp result has two header lines, so it is
     * shown as read-only text instead.
     */
    private void openDataCenterListForm() {
        Map<String, Object> params = new HashMap<>();
        List<String> dataCenterList = getDataCenterList();

        String type = (String) this.getModel().getValue(DATABASE_TYPE);
        if (TYPE_EAS.equals(type)) {
            params.put("dc_list", dataCenterList);
            FormOpener.showForm(this, "isc_datacenter_list", getDataCenterListCaption(), params, SELECT_DC);
        } else {
            params.put("content", StringUtil.join(getDataCenterList(), "\n"));
            FormOpener.showForm(this, "isc_text_content_dialog", getDataCenterListCaption(), params, null);
        }
    }

    /**
     * select_dc expects a Map with key datacenter, and config_str expects the edited text. Other
     * action ids or return types, such as a dialog closed without data, change nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String action = evt.getActionId();
        Object data = evt.getReturnData();

        if (action.equals(SELECT_DC) && data instanceof Map) {
            this.getModel().setValue(DATA_CENTER, ((Map) data).get("datacenter"));
        } else if ("config_str".equals(action) && data instanceof String) {
            this.getModel().setValue("attr9", data);
        }
    }

    /**
     * 保存之后打开数据库链接详情页面
     */
    private void openDetailForm() {
        // Only the generic isc_database_link form switches over. The type-specific form id comes
        // from DatabaseType.getForm and is opened for the saved id in the current form, under the
        // same parent page.
        String formId = this.getView().getFormShowParameter().getFormId();
        if (ISC_DATABASE_LINK.equals(formId)) {

            BillShowParameter param = new BillShowParameter();
            String type = D.s(this.getModel().getValue(DATABASE_TYPE));

            param.setFormId(DatabaseType.getForm(type));
            param.setPkId(this.getModel().getValue("id"));
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            param.setParentPageId(this.getView().getParentView().getPageId());
            this.getView().showForm(param);
        }
    }

    /**
     * Reloads the stored record, so the key reflects saved values and not unsaved edits. Types
     * other than the four handled here do nothing.
     */
    private void getAccessKey() {
        Object pk = this.getModel().getValue("id");
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(pk, ISC_DATABASE_LINK);
        Object type = cfg.get(DATABASE_TYPE);
        Map<String, Object> params = new HashMap<>();
        if (TYPE_EAS.equals(type)) {
            params.put("content", Util.getEasAccessKey(cfg));
            FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("EAS访问键", "DatabaseLinkFormPlugin_17", "isc-iscb-platform-formplugin"), params, null);
        } else if (TYPE_DB_PROXY.equals(type)) {
            // db_proxy and SAP-RFC-Proxy share the same key generator and differ only in the
            // dialog caption.
            String accessKey = kd.isc.iscb.platform.core.connector.db_proxy.Util.getDbProxyAccessKey(cfg);
            params.put("content", accessKey);
            FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("数据库代理访问键", "DatabaseLinkFormPlugin_18", "isc-iscb-platform-formplugin"), params, null);
        } else if (TYPE_SAP_PROXY.equals(type)) {
            String accessKey = kd.isc.iscb.platform.core.connector.db_proxy.Util.getDbProxyAccessKey(cfg);
            params.put("content", accessKey);
            FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("SAP-RFC代理访问键", "DatabaseLinkFormPlugin_19", "isc-iscb-platform-formplugin"), params, null);
        } else if (TYPE_IERP.equals(type)) {
            String accessKey = IerpUtil.getIerpAccessKey(cfg);
            params.put("content", accessKey);
            FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("远端苍穹访问键", "DatabaseLinkFormPlugin_41", "isc-iscb-platform-formplugin"), params, null);
        }

    }

    /**
     * Testing requires a saved record with no pending edits; a new record or a modified form only
     * gets the save-first tip.
     */
    private void testConnection() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if ((D.l(dataEntity.getPkValue()) != 0) && !hasPageModified(dataEntity.getPkValue())) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            DatabaseLinkUtil.testConnection(params, this.getView(), dataEntity);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先保存数据!", "DatabaseLinkFormPlugin_20", "isc-iscb-platform-formplugin"));
        }
    }


    /**
     * Build information can be read only for the eas type; any other type gets an error naming it.
     */
    private void getConnectorInfo() {
        String type = D.s(this.getModel().getValue(DATABASE_TYPE));
        if (TYPE_EAS.equals(type)) {
            DynamicObject dbLink = this.getModel().getDataEntity();
            Map<String, Object> params = new HashMap<>();
            params.put("content", Util.getConnectorInfo(dbLink));
            FormOpener.showForm(this, "isc_text_content_dialog", ResManager.loadKDString("sp包构建信息", "DatabaseLinkFormPlugin_39", "isc-iscb-platform-formplugin"), params, null);
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString("连接类型：%1$s，不支持查看sp包构建时间。", "DatabaseLinkFormPlugin_38", "isc-iscb-platform-formplugin"), type));
        }
    }


    /**
     * Compares each field of the entity type with a fresh database load, skipping
     * FIELDS_NEED_NOT_COMPARE. Returns true at the first difference.
     */
    private boolean hasPageModified(Object pkValue) {
        DynamicObject dbLink = BusinessDataServiceHelper.loadSingle(pkValue, ISC_DATABASE_LINK);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(ISC_DATABASE_LINK);
        for (Map.Entry<String, IDataEntityProperty> entry : entityType.getAllFields().entrySet()) {
            String field = entry.getKey();
            // 这些字段不进行比较
            if (FIELDS_NEED_NOT_COMPARE.contains(field)) {
                continue;
            }
            Object modelValue;
            Object dbValue;
            DynamicProperty property = entityType.getProperty(field);
            // Basedata fields are compared by primary key, with 0L standing for an empty reference
            // on either side. For example, two empty references both give 0L and count as equal.
            if (property instanceof BasedataProp) {
                DynamicObject modelObj = getModel().getDataEntity(true).getDynamicObject(field);
                DynamicObject dbObj = dbLink.getDynamicObject(field);
                modelValue = modelObj != null ? modelObj.getPkValue() : 0L;
                dbValue = dbObj != null ? dbObj.getPkValue() : 0L;
            } else {
                modelValue = getModel().getValue(field);
                dbValue = dbLink.get(field);
            }

            // Password-like fields that both count as empty passwords are treated as equal, even
            // if their stored forms differ.
            if (isPwdField(field) && bothEmptyPasswords((String) modelValue, (String) dbValue)) {
                continue;
            }

            // A null model value never counts as a change, so a field cleared in the form but
            // filled in the database is not reported.
            if ((modelValue != null && !modelValue.equals(dbValue)) && !DUM_LINK.equals(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both sides must count as empty under ConnectionConfig.isEmptyPassword; a single empty side
     * still goes on to the normal comparison.
     */
    private boolean bothEmptyPasswords(String modelValue, String dbValue) {
        return ConnectionConfig.isEmptyPassword(modelValue) && ConnectionConfig.isEmptyPassword(dbValue);
    }

    /**
     * Covers the older and newer password and secret fields, plus attr_e1 and attr_e2.
     */
    private boolean isPwdField(String field) {
        return field.equals(FIELD_SECRET_KEY) || field.equals(NEW_CIPHER) || field.equals(APPSECRET)
                || field.equals(APPSECRET_NEW) || field.equals("attr_e1")
                || field.equals("attr_e2");
    }

    /**
     * An unsaved record (id 0) only gets a tip. Otherwise, if any data source already references
     * this link, the user must confirm before the create form opens.
     */
    private void autoCreateDataSource() {
        long linkId = D.l(this.getModel().getValue("id"));
        if (linkId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存", "DatabaseLinkFormPlugin_21", "isc-iscb-platform-formplugin"), 1000);
        } else {
            DynamicObject[] ds = BusinessDataServiceHelper.load("isc_data_source", DB_LINK, new QFilter[]{new QFilter(DB_LINK, "=", linkId)});
            if (!CollectionUtils.isEmpty(ds)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(OP_CREATE_DATA_SOURCE, this);
                this.getView().showConfirm(ResManager.loadKDString("当前连接已经存在数据源，是否继续创建?", "DatabaseLinkFormPlugin_22", "isc-iscb-platform-formplugin"), MessageBoxOptions.YesNo, confirmCallBacks);
            } else {
                openCreateDataSourceForm();
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes on the create-data-source confirmation opens the form; No or other dialogs do
        // nothing.
        if (OP_CREATE_DATA_SOURCE.equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            openCreateDataSourceForm();
        }
    }

    /**
     * Fills the new data source form from the current, possibly unsaved, model values of this
     * link.
     */
    private void openCreateDataSourceForm() {
        Map<String, Object> params = new HashMap<>();
        params.put(DB_LINK, this.getModel().getValue("id"));
        params.put(NUMBER, this.getModel().getValue(NUMBER));
        params.put("name", this.getModel().getValue("name"));
        params.put("connection_type", this.getModel().getValue(DATABASE_TYPE));
        params.put("isv", this.getModel().getValue("isv"));
        params.put("source_app", this.getModel().getValue("source_app"));
        FormOpener.showAddNew(this, "isc_data_source", params);
    }

    private boolean isAddNew() {
        return this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
    }


    /**
     * The raw type combo is hidden and the dum_link basedata is shown in its place. Save and
     * modify are hidden when the type's permit lacks UPDATE.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 隐藏类型
        this.getView().setVisible(Boolean.FALSE, new String[]{DATABASE_TYPE});
        // 显示类型
        this.getView().setVisible(Boolean.TRUE, new String[]{DUM_LINK});

        if (!hasModifyPermit()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_modify"});
        }

        // On the common form the dynamic controls must exist before data binding, so they are
        // added here.
        if (isCustomPage()) {
            addFieldToPage();
        }
    }

    /**
     * Builds runtime controls from the type's flex panel, appends them to params_pane and
     * re-indexes that panel's items. Defaults are applied first, so values stored in JSON override
     * them.
     */
    private void addFieldToPage() {
        String id = getCnTypeID();
        DynamicConfigForCnType config = new DynamicConfigForCnType(id);
        FlexPanelAp panelAP = config.getFlexPanelAP();
        List<Control> controlList = ((Container) panelAP.buildRuntimeControl()).getItems();
        Container myFldPanel = this.getView().getControl("params_pane");
        myFldPanel.getItems().addAll(controlList);
        this.getView().createControlIndex(myFldPanel.getItems());
        // 设置默认值
        config.setDefaultFieldInfo(this.getView(), this.getModel());
        showJsonDataToPage(config);
    }

    /**
     * attr_e1 holds the JSON written by setJsonDataToSave. When it is null the defaults stay in
     * place.
     */
    private void showJsonDataToPage(DynamicConfigForCnType config) {
        String json = D.s(getModel().getValue("attr_e1"));
        if (json != null) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
            config.setDynamicFieldValues(getModel(), map);
        }
    }

    /**
     * No type yet, or a type with no connection-type record, allows editing. Otherwise permit must
     * contain UPDATE: a permit of READ,UPDATE allows it, while READ alone or a null permit hides
     * save and modify.
     */
    private boolean hasModifyPermit() {
        String databaseType = D.s(this.getModel().getValue(DATABASE_TYPE));
        if (databaseType == null) {
            return true;
        }

        QFilter filter = new QFilter(NUMBER, "=", databaseType);
        DynamicObject connType = QueryServiceHelper.queryOne(ISC_CONNECTION_TYPE, "permit", new QFilter[]{filter});
        if (connType == null) {
            return true;
        }

        String permit = connType.getString("permit");
        return permit != null && permit.contains("UPDATE");
    }

    /**
     * eas, ierp and db_proxy are the types whose attr_e1 visibility follows
     * ConnectorUtil.passwordRequired in afterBindData.
     */
    private boolean supportsEvent() {
        String type = D.s(this.getModel().getValue(DATABASE_TYPE));
        return TYPE_EAS.equals(type) || TYPE_IERP.equals(type) || TYPE_DB_PROXY.equals(type);
    }

    private boolean hasPermitField() {
        // Reports whether the connection-type entity defines a permit property.
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(ISC_CONNECTION_TYPE).getProperties();
        return properties.containsKey("permit");
    }

    /**
     * Runs after data is bound. When a number param is present, as when a record is created for a
     * chosen type, the type and dum_link are set from the params and locked.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String number = D.s(params.get(NUMBER));
        String typeId = D.s(params.get(DUM_LINK));
        if (number != null) {
            this.getModel().setValue(DATABASE_TYPE, number);
            this.getModel().setValue(DUM_LINK, typeId);
            this.getView().setEnable(Boolean.FALSE, new String[]{DATABASE_TYPE, DUM_LINK});
        }
        // The source app is applied before the type-dependent visibility steps.
        ResourceIsolateUtil.setSourceApp(getView(), getModel());

        IDataModel model = this.getModel();

        Object type = model.getValue(DATABASE_TYPE);

        if (TYPE_EAS.equals(type)) {

            // For eas the tips field is filled after binding, so it is not part of the stored
            // comparison (eas_tips is excluded there).
            this.getModel().setValue("eas_tips", ResManager.loadKDString("【EAS登录用户】或【当前账套回调代理用户】两者的密码修改会导致当前EAS连接异常，需重新在列表部署该EAS连接配置。", "DatabaseLinkFormPlugin_50", "isc-iscb-platform-formplugin"));

        }

        // isc_hub links cannot be saved or turned into data sources from this form, and their
        // number and name are locked.
        if ("isc_hub".equals(type)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"create_data_source", "bar_save"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"number", "name"});
        }

        setBtnGetDataCenterListState(type);

        // Existing records get the license notice on open; new ones get it only after a successful
        // save.
        if (!isAddNew()) { // 更新
            this.checkLicense();
        }

        migratePwd(); // 发现密码字段是空串，则取另一个字段的值

        if (supportsEvent()) {
            this.getView().setVisible(ConnectorUtil.passwordRequired(), new String[]{"attr_e1"});
        }

        // A null key makes dealGuideMode update button visibility only, without touching the
        // wizard's link id.
        dealGuideMode(params, null);

        setCallbackVisible(type);

        this.getView().setVisible(TYPE_EAS.equals(type), new String[]{"callback_test"});
    }

    /**
     * getcallbackurl shows only for a type whose factory is the webhook-capable web API factory
     * and a record that already has an id. For example, pk 0 hides it even for that factory, and
     * an unknown type hides it too.
     */
    private void setCallbackVisible(Object type) {
        long pk = D.l(getModel().getValue("id"));
        boolean alreadySave = pk > 0;
        QFilter filter = new QFilter(NUMBER, "=", type);
        DynamicObject connType = BusinessDataServiceHelper.loadSingle(ISC_CONNECTION_TYPE, "factory_class", new QFilter[]{filter});
        if (connType == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"getcallbackurl"});
        } else {
            boolean supportWebhook = "kd.isc.iscb.platform.core.connector.webapi.SupportWebhookWebApiFactory".equals(connType.get("factory_class"));
            this.getView().setVisible(supportWebhook && alreadySave, new String[]{"getcallbackurl"});
        }

    }

    /**
     * When the newer field counts as an empty password, the older field's value is copied into it
     * and the older field is blanked. This runs for both the password pair and the app-secret
     * pair.
     */
    private void migratePwd() {
        IDataModel model = this.getModel();
        String newpwd = (String) model.getValue(NEW_CIPHER);
        if (ConnectionConfig.isEmptyPassword(newpwd)) {
            model.setValue(NEW_CIPHER, model.getValue(FIELD_SECRET_KEY));
            model.setValue(FIELD_SECRET_KEY, "");
        }
        String appsecretNew = (String) this.getModel().getValue(APPSECRET_NEW);
        if (ConnectionConfig.isEmptyPassword(appsecretNew)) {
            model.setValue(APPSECRET_NEW, model.getValue(APPSECRET));
            model.setValue(APPSECRET, "");
        }
    }

    /**
     * The data-center list button is shown only for eas and ierp, the two types getDataCenterList
     * can answer.
     */
    private void setBtnGetDataCenterListState(Object type) {
        if (TYPE_EAS.equals(type) || TYPE_IERP.equals(type)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"btn_get_datacenter_list"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_get_datacenter_list"});
        }
    }

    /**
     * Only shows a message; an expired license does not block the form or the operation.
     */
    private void checkLicense() {
        if (this.isExpired()) {
            this.getView().showMessage(ResManager.loadKDString("检查到许可失效，请及时续期或者购买许可。", "DatabaseLinkFormPlugin_23", "isc-iscb-platform-formplugin"));
        }
    }

    private boolean isExpired() {
        return IscLicenseUtil.getTenantLicenseInfo().isExpired();
    }

    /**
     * Turned off before the base call, so closing the form skips the unsaved-change check.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        if (HTTP_PROTOCAL.equals(prop)) {
            // Runs before the branch below, so a protocol change both fills a default port and,
            // for http, shows the warning.
            setDefaultPortWhenProtocalChanged(e);
        }
        if (DATABASE_TYPE.equals(prop)) {
            databaseTypeChanged();
        } else if (SERVER_PORT.equals(prop)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            int port = D.i(newValue);
            // Only 443 and 80 map to a protocol; other ports leave it unchanged.
            if (port == 443) {
                this.getModel().setValue(HTTP_PROTOCAL, "https");
            } else if (port == 80) {
                this.getModel().setValue(HTTP_PROTOCAL, "http");
            }
        } else if (HTTP_PROTOCAL.equals(prop)) {
            // The warning appears only when the form actually has a protocol control.
            if (this.getView().getControl(HTTP_PROTOCAL) != null && "http".equals(this.getModel().getValue(HTTP_PROTOCAL))) {
                this.getView().showMessage(ResManager.loadKDString("http是不安全协议，使用该协议在网络上传输数据时可能发生信息泄露，请慎重评估相关风险。", "DatabaseLinkFormPlugin_24", "isc-iscb-platform-formplugin"));
            }
        } else if (SERVER_IP.equals(prop)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (StringUtil.isEmpty(D.s(newValue)) == false) {
                if (Pattern.matches("\\d+\\.\\d+\\.\\d+\\.\\d+", D.s(newValue))) {
                    this.getModel().setValue(HTTP_PROTOCAL, "http");
                }
            }
        }
    }

    private void setDefaultPortWhenProtocalChanged(PropertyChangedArgs e) {

        // A port of 0 or less counts as unset. https then gives 443, and any other value,
        // including null, gives 80.
        int port = D.i(this.getModel().getValue(SERVER_PORT));

        if (port <= 0) {
            ChangeData[] changeSet = e.getChangeSet();
            String protocol = D.s(changeSet[0].getNewValue());
            if ("https".equals(protocol)) {
                this.getModel().setValue(SERVER_PORT, 443);
            } else {
                this.getModel().setValue(SERVER_PORT, 80);
            }
        }
    }

    /**
     * Sets dum_link to the connection-type record whose number equals the current type, but only
     * when that number is among the enabled types offered by InitBindDataUtil.getComboItems.
     */
    private void setDefaultLink() {
        DynamicObject[] types = BusinessDataServiceHelper.load(ISC_CONNECTION_TYPE, "number,name,index",
                new QFilter[]{new QFilter(ENABLE, "=", "1")});
        List<ComboItem> items = InitBindDataUtil.getComboItems(types, ConnectionFactory.class);

        Object databaseType = this.getModel().getValue(DATABASE_TYPE);
        if (databaseType == null) {
            return;
        }

        for (ComboItem item : items) {
            if (databaseType.equals(item.getValue())) {
                DynamicObject type = BusinessDataServiceHelper.loadSingle(ISC_CONNECTION_TYPE,
                        "id,number,name",
                        new QFilter[]{new QFilter(NUMBER, "=", databaseType)});
                this.getModel().setValue(DUM_LINK, type);
                this.getView().updateView(DUM_LINK);
            }
        }
    }


    /**
     * Returns null when no type is enabled. Otherwise it maps number to name, keeping only types
     * whose factory is a ConnectionFactory.
     */
    private Map<String, String> getAvailableDataType() {
        DynamicObject[] types = BusinessDataServiceHelper.load(ISC_CONNECTION_TYPE, "number,name",
                new QFilter[]{new QFilter(ENABLE, "=", "1")});
        if (types.length == 0) {
            return null;
        }

        Map<String, String> items = new HashMap<>(types.length);
        for (DynamicObject type : types) {
            String number = type.getString(NUMBER);
            String name = type.getString("name");
            if (FactoryManager.find(number) instanceof ConnectionFactory) {
                items.put(number, name);
            }
        }

        return items;
    }

    /**
     * Returns null for any type other than eas or ierp. The eas branch calls the remote server
     * with the current host, port and protocol.
     */
    private List<String> getDataCenterList() {
        String type = (String) this.getModel().getValue(DATABASE_TYPE);
        if (TYPE_EAS.equals(type)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            String server_ip = dataEntity.getString(SERVER_IP);
            String server_port = dataEntity.getString(SERVER_PORT);
            String protocal = dataEntity.getString(HTTP_PROTOCAL);
            return Util.getDataCenterList(protocal, server_ip, server_port);
        } else if (TYPE_IERP.equals(type)) {
            return getIerpDataCenters();
        } else {
            return null;
        }
    }

    /**
     * The first two entries are a notice naming the current domain URL and a header line. Each
     * following entry has the form accountId( name ) | tenantId; for example, account 123 named
     * Main in tenant t1 becomes 123( Main ) | t1.
     */
    private List<String> getIerpDataCenters() {
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        List<String> list = new ArrayList<>(accounts.size());

        list.add(String.format(ResManager.loadKDString("注意：以下为%s环境下的账套和租户，其他环境需要登录相应苍穹系统，在连接配置列表界面获取账套信息，或直接向运维人员索取。", "DatabaseLinkFormPlugin_37", "isc-iscb-platform-formplugin"), UrlService.getDomainContextUrl()));
        list.add(ResManager.loadKDString("账套ID（账套名） | 租户ID : ", "DatabaseLinkFormPlugin_28", "isc-iscb-platform-formplugin"));

        for (Account account : accounts) {
            list.add(account.getAccountId() + "( " + account.getAccountName() + " ) | " + account.getTenantId());
        }

        return list;
    }

    /**
     * Applies defaults in a fixed order, and later steps can overwrite earlier ones. For example,
     * eas first loses sql_database and oracle_service, then gets user db_proxy and port 6888.
     * mysql gets port 3306 and charset utf8, and oracle gets port 1521 and service orcl.
     */
    private void databaseTypeChanged() {

        IDataModel model = this.getModel();

        String type = (String) model.getValue(DATABASE_TYPE);

        setBtnGetDataCenterListState(type);

        // 修改默认端口
        if ("sqlserver".equals(type) || "mysql".equals(type)) {
            if ("sqlserver".equals(type)) {
                model.setValue(SERVER_PORT, 1433);
            } else {
                model.setValue(SERVER_PORT, 3306);
                model.setValue("charset", "utf8");
            }
        } else {
            // 如果不是 sqlserver 或者 mysql，则清空 database of sql（其他库不需要） sql_database
            model.setValue("sql_database", null);
        }

        // Every type except oracle loses oracle_service.
        if (!"oracle".equals(type)) {
            model.setValue("oracle_service", null);
        } else {
            model.setValue(SERVER_PORT, 1521);
            model.setValue("oracle_service", "orcl");
        }

        // 本环境
        if ("self".equals(type)) {
            model.setValue(SERVER_IP, null);
            model.setValue(SERVER_PORT, null);
            model.setValue(USER, null);
            model.setValue(FIELD_SECRET_KEY, null);
        }

        // Every type except eas loses its data center.
        if (!TYPE_EAS.equals(type)) {
            model.setValue(DATA_CENTER, null);
        } else {
            // 如果是EAS类型的SQL库链接默认用DB_PROXY注册
            model.setValue(USER, "db_proxy");
            model.setValue(SERVER_PORT, 6888);
        }

        // ierp clears the user and port that earlier steps may have filled.
        if (TYPE_IERP.equals(type)) {
            model.setValue(USER, null);
            model.setValue(SERVER_PORT, null);
        }

        if ("PostgreSQL".equals(type) || "PostgreSQL_New".equals(type)) {
            model.setValue("charset", "utf8");
            model.setValue(SERVER_PORT, 5432);
        }

        // Both FTP variants get port 21, UTF-8, a 50M attr8 and Passive in attr9. SFTP below sets
        // the same except attr9.
        if ("FTP".equals(type) || "FTP(apache)".equals(type)) {
            model.setValue(SERVER_PORT, 21);
            model.setValue("charset", "UTF-8");
            model.setValue("attr8", "50M");
            model.setValue("attr9", "Passive");
        }

        if ("SFTP(jsch)".equals(type)) {
            model.setValue(SERVER_PORT, 22);
            model.setValue("charset", "UTF-8");
            model.setValue("attr8", "50M");
        }

        if ("TMS_KD100".equals(type)) {
            model.setValue(SERVER_IP, "www.kuaidi100.com");
            model.setValue(SERVER_PORT, 443);
        }

        if ("DM".equals(type)) {
            model.setValue(SERVER_PORT, 5236);
        }
        // The mail-receiving types get the attr5 and attr8 values that checkPop3Config and
        // checkImapConfig later require.
        if ("KD_pop3".equals(type) || "KD_imap".equals(type)) {
            model.setValue("charset", "utf-8");
            model.setValue("attr5", "1M");
            model.setValue("attr8", "READ_WRITE");
        }

        if ("KD_smtp".equals(type)) {
            model.setValue("charset", "utf-8");
        }
    }

    /**
     * Only the common form is extended. The type id is taken straight from the show parameter, or
     * else loaded from the stored link by pk; the page cache is not consulted here.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        if ("isc_database_link_common".equals(showParameter.getFormId())) {
            String typeID = D.s(showParameter.getCustomParams().get(DUM_LINK));
            if (typeID == null) {
                Object linkID = ((BillShowParameter) showParameter).getPkId();
                DynamicObject link = BusinessDataServiceHelper.loadSingle(linkID, ISC_DATABASE_LINK);
                typeID = D.s(link.getDynamicObject(DUM_LINK).getPkValue());
            }
            DynamicConfigForCnType config = new DynamicConfigForCnType(typeID);
            FlexPanelAp panelAP = config.getFlexPanelAP();

            // The added metadata entry targets params_pane and carries the flex panel's control
            // items, so the panel holds the type's fields when the form is built.
            Map<String, Object> mapHead = new HashMap<>();
            mapHead.put("id", "params_pane");
            mapHead.put("items", panelAP.createControl().get("items"));
            e.getItems().add(mapHead);
        }
    }

    /**
     * Only on the common form: the original entity type is cloned, and the dynamic fields are
     * registered on the copy, so the model can hold values for them. A failed clone is rethrown as
     * a KDException.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        if (isCustomPage()) {
            MainEntityType oldMainType = e.getOriginalEntityType();
            MainEntityType newMainType = null;
            try {
                newMainType = (MainEntityType) oldMainType.clone();
            } catch (CloneNotSupportedException exp) {
                throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
            }
            registerDynamicProps(newMainType);
            e.setNewEntityType(newMainType);
        }
    }

    /**
     * 将连接类型参数分录中定义的动态字段注册到实体类型上
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        // Loads the type's parameter entries and registers a simple property only for entries
        // whose params_number maps to a FieldProp; other entries are skipped.
        String id = getCnTypeID();
        DynamicObject cnType = BusinessDataServiceHelper.loadSingle(id, ISC_CONNECTION_TYPE);
        DynamicObjectCollection collection = cnType.getDynamicObjectCollection("entryentity");
        DynamicConfigForCnType config = new DynamicConfigForCnType(collection);
        config.initFieldPropMap();
        for (DynamicObject object : collection) {
            FieldProp fieldProp = config.getFieldProp(D.s(object.get("params_number")));
            if (fieldProp != null) {
                newMainType.registerSimpleProperty(fieldProp);
            }
        }
    }

    /**
     * Only keys starting with config_ on the common form are resolved through the type
     * configuration. The editor is bound to this view before it is handed back; unknown keys are
     * left to the default lookup.
     */
    public void onGetControl(OnGetControlArgs e) {
        if (isCustomPage() && e.getKey().startsWith("config_")) {
            String id = getCnTypeID();
            DynamicConfigForCnType config = new DynamicConfigForCnType(id);
            FieldEdit fieldEdit = config.getFieldEditByKey(e.getKey());
            if (fieldEdit != null) {
                fieldEdit.setView(getView());
                e.setControl(fieldEdit);
            }
        }
    }

    private boolean isCustomPage() {
        // All dynamic-field handling is keyed on this one form id.
        return "isc_database_link_common".equals(this.getView().getFormShowParameter().getFormId());
    }

    private static String getDataCenterListCaption() {
        return ResManager.loadKDString("数据中心列表", "DatabaseLinkFormPlugin_29", "isc-iscb-platform-formplugin");
    }

    private boolean isUserDefineDatabaseType() {
        // Decides, when listeners are registered, whether the udf configuration button gets a
        // click listener.
        String formId = this.getView().getFormShowParameter().getFormId();
        return "isc_database_link_udf".equals(formId);
    }

    private boolean isImapDatabaseType() {
        // Decides, when listeners are registered, whether the imap configuration button gets a
        // click listener.
        String formId = this.getView().getFormShowParameter().getFormId();
        return "isc_database_link_imap".equals(formId);
    }
}
