/*
 * Adds robot actions to the isc_smart_robot list and keeps a gai_prompt record in step with each
 * robot. "enable" publishes each successfully enabled robot into a gai_prompt with the same id,
 * and "disable" deletes the gai_prompt records with those ids. "set_server" opens a picker of
 * aicc_instance entries and writes the chosen service number into the selected robots'
 * language_model. "update_cloud" opens the cloud list form with the remote catalogue. Both dialogs
 * report back through closedCallBack, keyed by action id. enableGaiPrompt is static and is also
 * called after a cloud update.
 */
package kd.isc.iscb.formplugin.robort;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.dt.D;

public class SmartRobotListPlugin extends AbstractListPlugin {

    private static final String GAI_PROMPT = "gai_prompt";
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String op = args.getOperateKey();
        // Any failure, including a remote query error, is shown as an error message rather than
        // thrown.
        try {
            if ("enable".equals(op)) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                // Only robots whose enable operation succeeded are published.
                if (successPkIds.size() > 0) {
                    for (Object pkId : successPkIds) {
                        enableGaiPrompt(D.l(pkId));
                    }
                }
            } else if ("set_server".equals(op)) {
                showServer();
            } else if ("update_cloud".equals(op)) {
                // The whole list goes to the child form under "data". The action id "update_cloud"
                // routes its return to closedCallBack.
                List<Map<String, Object>> data = PublicResourceUtil.queryListByGet("kapi/v2/kdec/kdec_eip_resource/kdec_smart_robot_cloud/KD_ISC_GET_CLOUD", Collections.<String,Object>emptyMap());
                Map<String,Object> params = new HashMap<String,Object>();
                params.put("data",data);
                FormOpener.showForm(this, "isc_smart_cloudrobot_list","",params,"update_cloud");
            } else if ("disable".equals(op)) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                // Gai_prompt ids equal robot ids, so deleting by the disabled robots' ids removes
                // exactly their prompts.
                OperationServiceHelper.executeOperate("delete", GAI_PROMPT, successPkIds.toArray(), OperateOption.create());
            }
        } catch (Throwable e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    public void showServer() {
        ArrayList<QFilter> filters = new ArrayList<QFilter>();
        // Only instances that are enabled and in status "C" are offered.
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        FormOpener.showF7(this, "aicc_instance", filters.toArray(new QFilter[0]), "aicc_instance",false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returns = evt.getReturnData();
        // Handled only when the picker returned a row selection; the first selected instance is
        // used.
        if("aicc_instance".equals(evt.getActionId()) &&  returns instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection instances = (ListSelectedRowCollection) returns;
            Object instanceId = instances.get(0).getPrimaryKeyValue();
            DynamicObject aicc = BusinessDataServiceHelper.loadSingle(instanceId,"aicc_instance", "service.number");
            ListSelectedRowCollection selectedRobotRows = this.getSelectedRows();
            Object[] primaryKeyValues = selectedRobotRows.getPrimaryKeyValues();
            // Loads just language_model for the robots selected in the list, then saves them all
            // in one batch.
            DynamicObject[] objects = BusinessDataServiceHelper.load("isc_smart_robot", "language_model", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            for (DynamicObject object : objects) {
                object.set("language_model",aicc.get("service.number"));
            }
            ConnectorUtil.doBatchAction(objects,"save");
            this.getView().showSuccessNotification(ResManager.loadKDString("服务实例设置成功。","SmartRobotListPlugin_0","isc-iscb-platform-formplugin"));
            this.getView().invokeOperation("refresh");
        }
        else if("update_cloud".equals(evt.getActionId()) && returns instanceof String){
            this.getView().showSuccessNotification(ResManager.loadKDString("云更新成功。","SmartRobotListPlugin_1","isc-iscb-platform-formplugin"));
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * The gai_prompt shares the robot's id, so enabling again overwrites it instead of creating a
     * duplicate. It is marked not preset, enabled and status "C". Its org and create org come from
     * the current request context.
     */
    public static void enableGaiPrompt(long id) {
        DynamicObject iscSmartRobot = BusinessDataServiceHelper.loadSingle(id, "isc_smart_robot");
        DynamicObject gai = createOneGaiPrompt(id);
        gai.set("number", iscSmartRobot.get("number"));
        gai.set("name", iscSmartRobot.get("name"));
        gai.set("ispreset", "0");
        gai.set("desc", iscSmartRobot.get("desc"));
        gai.set("enable", "1");
        gai.set("status", "C");
        gai.set("blgids", "606");
        gai.set("org", RequestContext.get().getOrgId());
        gai.set("createorg", RequestContext.get().getOrgId());
        String languageModel = iscSmartRobot.getString("language_model");
        gai.set("language_model", languageModel);
        gai.set("model_style", iscSmartRobot.get("model_style"));
        gai.set("prompt", iscSmartRobot.get("prompt"));
        gai.set("prompt_tag", iscSmartRobot.get("prompt_tag"));
        gai.set("remembercount", iscSmartRobot.get("remembercount"));

        // Input variables are copied row by row. The output config is reset to a single String
        // output, prompt_output, with JSON parsing off.
        DynamicObjectCollection collection = gai.getDynamicObjectCollection("var_configs");
        collection.clear();
        for (DynamicObject object : iscSmartRobot.getDynamicObjectCollection("var_configs")) {
            DynamicObject row = collection.addNew();
            row.set("var", object.get("var"));
            row.set("var_name", object.get("var_name"));
            row.set("var_type", object.get("var_type"));
        }

        DynamicObjectCollection output = gai.getDynamicObjectCollection("out_var_configs");
        output.clear();
        DynamicObject out = output.addNew();
        out.set("out_var","prompt_output");
        out.set("out_var_name","GPT_outputs");
        out.set("out_var_type","String");
        out.set("out_json_analysis","0");
        ConnectorUtil.save(gai);
    }

    /**
     * 加载已有的gai_prompt，不存在时新建
     */
    private static DynamicObject createOneGaiPrompt(long id) {
        // The existence check loads only the id. A new object gets creator, create time and the
        // robot's id. An existing one is reloaded in full, so fields the caller does not set keep
        // their values.
        QFilter q = new QFilter("id", "=", id);
        DynamicObject object = BusinessDataServiceHelper.loadSingle(GAI_PROMPT, "id", new QFilter[]{q});
        if(object == null) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(GAI_PROMPT);
            obj.set("creator", RequestContext.get().getCurrUserId());
            obj.set("createtime", new Timestamp(System.currentTimeMillis()));
            obj.set("id", id);
            return obj;
        }
        else{
            return BusinessDataServiceHelper.loadSingle(id, GAI_PROMPT);
        }
    }



}
