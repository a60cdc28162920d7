/*
 * Adds behaviour to the list of message-queue servers. It checks the selected row before enable,
 * disable, reconnect and modify, opens a type-specific form from a hyperlink and shows the licence
 * state of each server. Licence columns are filled in two ways: each page of rows fetched through
 * MyListDataProvider is annotated from LicenseCache before display, and a background task with a
 * fixed id reloads every server record, annotates it the same way and saves it. Enabling probes
 * MessageQueueManager, disabling stops listeners before removing the server from the manager, and
 * reconnecting resets it.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueInitiator;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;

/**
 * 消息队列服务
 *
 */
public class MqServerListPlugin extends AbstractListPlugin {
    private final static String ISC_MQ_SERVER = "isc_mq_server";
    private final static String ENABLE = "enable";

    private final static String LICENSE_SN = "license_sn";
    private final static String LICENSE_INFO = "license_info";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The operation key selects one check per operation; other keys pass with no extra check.
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        if ("enable".equals(operateKey)) {
            establishConnection(e);
        } else if ("disable".equals(operateKey)) {
            disableListeners(e);
        } else if ("reconnect".equals(operateKey)) {
            reConnect(e);
        } else if ("modify".equals(operateKey)) {
            modify(e);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new MyListDataProvider());
        String taskId = "RefreshConnectionLicenseInfo1";
        // The fixed task id keeps a second refresh from being submitted while TaskManager still
        // knows an earlier one.
        if(!TaskManager.exists(taskId)){
            asyncRefreshLicenseInfo(taskId);
        }
    }

    private void asyncRefreshLicenseInfo(final String taskId){
        TaskManager.submit(new Task() {

            @Override
            public String getId() {
                return taskId;
            }

            @Override
            public void run() {
                // Loads all server records with only the fields needed, fills their licence fields
                // and persists them from the task rather than the list request.
                DynamicObject[] links = BusinessDataServiceHelper.load(ISC_MQ_SERVER, "type, license_info,license_sn", null);
                MqServerListPlugin.this.setLicenseInfo(Arrays.asList(links));
                SaveServiceHelper.save(links);
            }
        });
    }

    private void setLicenseInfo(Collection<DynamicObject> links){
        // An empty collection returns before LicenseCache is touched.
        if(links.isEmpty()){
            return;
        }
        AccountInfo account = LicenseCache.getTenant().getCurrentAccount();
        if(account == null){
            // If the cached tenant has no current account, the tenant is refreshed once before any
            // lookup.
            account = LicenseCache.refreshTenant().getCurrentAccount();
        }
        for(DynamicObject link : links){
            long id = link.getLong("id");
            ConnectionInfo cn = account.getMqConnection(id);
            if(cn == null){
                // A server missing from the cached account triggers a tenant refresh and a second
                // lookup, which can happen once per missing server.
                account = LicenseCache.refreshTenant().getCurrentAccount();
                cn = account.getMqConnection(id);
            }
            // Servers still unknown after the refresh keep their existing licence values.
            if(cn != null){
                link.set(LICENSE_INFO, cn.getStateString());
                link.set(LICENSE_SN, cn.getLicenseSN());
            }
        }
    }

    class MyListDataProvider extends ListDataProvider{
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // Rows are annotated only when the page is non-empty and its entity type declares
            // license_info; the same collection is returned either way.
            if(!rows.isEmpty() && rows.get(0).getDataEntityType().getProperties().containsKey("license_info")){
                MqServerListPlugin.this.setLicenseInfo(rows);
                return rows;
            }
            return rows;
        }
    }

    private void modify(BeforeDoOperationEventArgs evt) {
        ListSelectedRowCollection selectedData = evt.getListSelectedData();
        // Modify requires exactly one selected row; any other count cancels with a tip.
        if (selectedData.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据.", "MqServerListPlugin_0", "isc-iscb-platform-formplugin"));
            evt.setCancel(true);
            return;
        }
        Object pk = selectedData.get(0).getPrimaryKeyValue();
        DynamicObject mqServer = BusinessDataServiceHelper.loadSingleFromCache(D.l(pk),
                ISC_MQ_SERVER, "id,enable");
        // The value "1" marks an enabled server, which must be disabled before it can be modified;
        // this read uses the cache.
        if (mqServer.getString("enable").equalsIgnoreCase("1")) {
            getView().showTipNotification(ResManager.loadKDString("方案启用中，请先禁用后修改。", "MqServerListPlugin_1", "isc-iscb-platform-formplugin"));
            evt.setCancel(true);
        }
    }

    private void reConnect(BeforeDoOperationEventArgs evt) {
        // getSelectedRowId returns 0 only after it has already cancelled the operation, so callers
        // just return.
        long id = getSelectedRowId(evt);
        if (id == 0l) {
            return;
        }
        try {
            DynamicObject mqServer = BusinessDataServiceHelper.loadSingle(id, ISC_MQ_SERVER, "enable");
            // A server that is not enabled is not reset; only an error notification is shown here.
            if(!"1".equals(mqServer.getString("enable"))){
                getView().showErrorNotification(ResManager.loadKDString("服务未启用，禁止重连操作", "MqServerListPlugin_2", "isc-iscb-platform-formplugin"));
                return ;
            }
            // Errors from loading or resetting are shown through FormOpener without cancelling the
            // operation.
            MessageQueueManager.reset(id);
            getView().showSuccessNotification(ResManager.loadKDString("重连成功!", "MqServerListPlugin_3", "isc-iscb-platform-formplugin"));
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    private void establishConnection(BeforeDoOperationEventArgs evt) {
        long id = getSelectedRowId(evt);
        if (id == 0l) {
             return;
        }
        try {
            // The lookup serves as a connection probe: if it throws, the enable operation is
            // cancelled and the error is shown.
            MessageQueueManager.get(id);
        } catch (Exception e) {
            evt.setCancel(true);
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    private void disableListeners(BeforeDoOperationEventArgs evt) {
        long id = getSelectedRowId(evt);
        if (id == 0l) {
            return;
        }
        try {
            DynamicObject mqServer = BusinessDataServiceHelper.loadSingle(id, ISC_MQ_SERVER, ENABLE);
            // Listeners are stopped only for a server whose stored enable flag D.x reads as true,
            // and they are disabled before MessageQueueManager.remove drops the server's entry.
            if (D.x(mqServer.get(ENABLE))) {
                MessageQueueInitiator.disableAllListeners(id);
                MessageQueueManager.remove(id);
            }
        } catch (Exception e) {
            // A failure here is shown, but the disable operation is not cancelled.
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * Returns the primary key of the single selected row, or 0 after a tip and a cancel when no
     * row or several rows are selected.
     */
    private long getSelectedRowId(BeforeDoOperationEventArgs evt) {
        ListSelectedRowCollection selectedData = evt.getListSelectedData();
        if (CollectionUtils.isEmpty(selectedData)) {
            getView().showTipNotification(ResManager.loadKDString("请至少选择一行。", "MqServerListPlugin_4", "isc-iscb-platform-formplugin"));
            evt.setCancel(true);
            return 0l;
        }
        if (selectedData.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("只能选择一行。", "MqServerListPlugin_5", "isc-iscb-platform-formplugin"));
            evt.setCancel(true);
            return 0l;
        }
        return D.l(selectedData.get(0).getPrimaryKeyValue());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled so the server opens in the form that
        // DatabaseType maps to its stored type.
        args.setCancel(true);

        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object selectedId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(selectedId, ISC_MQ_SERVER, "type");
        String type = D.s(cfg.get("type"));
        try {
            FormOpener.showView(this, DatabaseType.getForm(type), selectedId);
        } catch (Exception e) {
            // Any failure to open that form is reported as an error notification that carries the
            // exception message.
            getView().showErrorNotification(
                    String.format(ResManager.loadKDString("根据消息队列服务工厂类路径未找到该类。：%s如需使用该工厂类，需联系集成云部门人员提供对应部署包。", "MqServerListPlugin_8", "isc-iscb-platform-formplugin"),
                            e.getMessage()));
        }
    }
}
