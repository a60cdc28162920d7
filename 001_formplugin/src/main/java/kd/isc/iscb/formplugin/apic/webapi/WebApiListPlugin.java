/*
 * List page for WebAPI records. A click on a tree node stores its numeric id in the page cache as
 * groupid, and the "new" operation later reads that entry to block creation under data sources
 * that are not WebApi connections. When the page was opened with a source_app custom parameter,
 * "new" opens the bill in a tab instead. After an operation, the operation key picks which form to
 * open: curl or Swagger import, logs, a test page, or import records. Hyperlinks open records in a
 * tab, and the list filter adds resource isolation from the custom parameters.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.apic.ApiCommonUtil;
import kd.isc.iscb.formplugin.tpl.AbstractIscListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;

/**
 * 列表事件。
 */
public class WebApiListPlugin extends AbstractIscListPlugin implements TreeNodeClickListener {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate oper = (AbstractOperate) args.getSource();
        String key = oper.getOperateKey();
        if ("new".equals(key)) {
            long groupid = D.l(getView().getPageCache().get("groupid"));
            // A non-zero stored group id means a numeric tree node was selected last; only then is
            // the node checked against the set of WebApi data source ids.
            if (groupid != 0) {
                List<Long> webApiLinkIds = WebApiFormPlugin.getWebApiLinks();
                Set<Long> webApiDataSourceIds = WebApiFormPlugin.getWebApiDataSources(webApiLinkIds);
                if (!webApiDataSourceIds.contains(groupid)) {
                    String tips = ResManager.loadKDString("只允许选择连接类型为WebApi类的数据源，再新增", "WebApiListPlugin_4",
                            "isc-iscb-platform-formplugin");
                    getView().showTipNotification(tips);
                    args.setCancel(Boolean.TRUE);
                }
            }
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String source_app = D.s(customParams.get("source_app"));
            // When source_app is present, the bill is opened as a tab with the page's own custom
            // parameters, and the default "new" is cancelled.
            if (source_app != null) {
                FormOpener.showTabBill(this, "isc_apic_webapi", null, customParams, null);
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getView().getControl("treeview");
        // Without this registration, treeNodeClick would never run and groupid would never be set.
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        // Only numeric node ids are stored; clicking any other node removes the entry, so a later
        // "new" skips the data-source check.
        if (Hex.isNumber(D.s(nodeId))) {
            getView().getPageCache().put("groupid", D.s(nodeId));
        } else {
            getView().getPageCache().remove("groupid");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // The two import keys are matched ignoring case, while the other keys must match exactly.
        if ("import_by_curl".equalsIgnoreCase(operateKey)) {
            Map<String, Object> params = new HashMap<>();
            params.put("format_type", "CURL");
            params.put("api_entity", "isc_apic_webapi");
            FormOpener.showForm(this, "isc_import_api", ResManager.loadKDString("根据curl导入WebAPI", "WebApiListPlugin_0", "isc-iscb-platform-formplugin"),
                    params,
                    null);
        } else if ("import_by_swagger".equalsIgnoreCase(operateKey)) {
            Map<String, Object> params = new HashMap<>();
            FormOpener.showForm(this, "isc_import_swagger", null, params, null);
        } else if ("show_log".equals(operateKey)) {
            ApiCommonUtil.openLog(this, evt);
        } else if ("test".equals(operateKey)) {
            showTestPage(evt);
        } else if ("view_webapi_imp".equals(operateKey)) {
            // 显示WebAPI的资源导入记录
            QFilter filter = new QFilter("res_type", "like", "%(isc_apic_webapi)");
            FormOpener.openBillList(this, "isc_dts_imp",
                    Collections.singletonList(filter),
                    ResManager.loadKDString("资源导入记录", "DataCopyListPlugin_11", "isc-iscb-platform-formplugin"));
        }
    }

    private void showTestPage(AfterDoOperationEventArgs evt) {
        List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
        // The test page needs exactly one record, so zero or several successful keys stop here
        // with a tip.
        if (successPkIds.size() != 1) {
            getView()
                    .showTipNotification(ResManager.loadKDString("只能选择一条数据。", "WebApiListPlugin_1", "isc-iscb-platform-formplugin"));
            return;
        }
        // 判断是否已启用
        DynamicObject api = BusinessDataServiceHelper.loadSingle(successPkIds.get(0), "isc_apic_webapi", "enable");
        if (!api.getBoolean("enable")) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请先启用API后再执行测试。", "WebApiListPlugin_2", "isc-iscb-platform-formplugin"));
            return;
        }
        Map<String, Object> param = new HashMap<>();
        // The test form receives the selected primary key under the key "webapi".
        param.put("webapi", successPkIds.get(0));
        FormOpener.showForm(this, "isc_webapi_test", ResManager.loadKDString("API测试", "WebApiListPlugin_3", "isc-iscb-platform-formplugin"), param,
                null);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled so the record opens through showTabView,
        // using the list's entity id and the current row's primary key.
        args.setCancel(true);

        String entityName = ((BillList) args.getHyperLinkClickEvent().getSource()).getEntityId();
        Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
        FormOpener.showTabView(this, entityName, selectedId);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The isolation filter is added after the superclass has set its filters, using the page's
        // custom parameters.
        ResourceIsolateUtil.setListFilter(e, customParams);
    }

}
