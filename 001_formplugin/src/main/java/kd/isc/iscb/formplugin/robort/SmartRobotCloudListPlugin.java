/*
 * Lists cloud robot templates handed in by the opener. On "ok" it fetches the full definition of
 * the single selected row from a public resource endpoint and saves it into a local
 * isc_smart_robot record matched by number. beforeBindData fills entryentity from the "data"
 * param. afterDoOperation calls updateSmartRobot, which creates or overwrites the record through
 * updateRobot. It then returns "ok" to the parent, whose closedCallBack shows a success message
 * and refreshes.
 */
package kd.isc.iscb.formplugin.robort;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.dt.D;

public class SmartRobotCloudListPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Each map's keys match the entry field names; modifytime is converted with D.t.
        List<Map<String, Object>> data = this.getView().getFormShowParameter().getCustomParam("data");
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

            // Clearing first stops rows from being added twice if binding runs again.
            entryentity.clear();
            for (Map<String, Object> datum : data) {
                DynamicObject object = entryentity.addNew();
                object.set("id",datum.get("id"));
                object.set("name",datum.get("name"));
                object.set("cosmicversion",datum.get("cosmicversion"));
                object.set("suggest_model",datum.get("suggest_model"));
                object.set("version",datum.get("version"));
                object.set("scene",datum.get("scene"));
                object.set("label",datum.get("label"));
                object.set("modifytime",D.t(datum.get("modifytime")));
            }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        if ("ok".equals(operateKey)) {
            EntryGrid entryGrid = getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Exactly one row must be selected; with zero or several, a tip is shown and nothing
            // is saved.
            if (selectRows.length == 1) {
                DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", selectRows[0]);
                Map<String,Object> data = new HashMap<String,Object>();
                data.put("id",rowEntity.getLong("id"));
                 // The endpoint is queried with the row id. The first returned map is the full
                 // definition, including number, prompt and var_configs.
                 Map<String,Object> result = PublicResourceUtil.queryListByGet("kapi/v2/kdec/kdec_eip_resource/kdec_smart_robot_cloud/KD_ISC_GET_CLOUD_BYID",data).get(0);
                updateSmartRobot(result);
                this.getView().returnDataToParent("ok");
                this.getView().close();
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","SmartRobotCloudListPlugin_0","isc-iscb-platform-formplugin"));
            }
        }
    }


    private void updateSmartRobot(Map<String,Object> result) {
        QFilter q = new QFilter("number", "=", result.get("number"));
        DynamicObject robot = BusinessDataServiceHelper.loadSingle("isc_smart_robot", "id", new QFilter[]{q});
        // A robot not yet present is created with creator, create time, a fresh id and enable "0".
        // It therefore starts disabled and no gai_prompt is made for it.
        if(robot == null) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_smart_robot");
            obj.set("creator", RequestContext.get().getCurrUserId());
            obj.set("createtime", new Timestamp(System.currentTimeMillis()));
            obj.set("enable", "0");
            obj.set("id", IDService.get().genLongId());
            updateRobot(result,obj);
        }
        else {
            long id = robot.getLong("id");
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_smart_robot");
            updateRobot(result,obj);
            // An existing robot keeps its id and enable flag. If it is enabled, enableGaiPrompt
            // rewrites the matching gai_prompt so the new prompt text and variables take effect.
            if(D.x(obj.getBoolean("enable"))){
                SmartRobotListPlugin.enableGaiPrompt(id);
            }
        }
    }

    /**
     * 更新机器人
     */
    private void updateRobot(Map<String,Object> result, DynamicObject obj) {
        obj.set("number",result.get("number"));
        obj.set("name",result.get("name"));
        obj.set("scene",result.get("scene"));
        obj.set("version",result.get("version"));
        obj.set("label",result.get("label"));
        obj.set("suggest_model",result.get("suggest_model"));
        obj.set("cosmicversion",result.get("cosmicversion"));
        // A missing model_style falls back to "BALANCE".
        obj.set("model_style",result.get("model_style") == null ? "BALANCE" : result.get("model_style"));
        obj.set("type",result.get("type"));
        obj.set("remembercount",result.get("remembercount"));
        obj.set("desc",result.get("desc"));
        obj.set("prompt",result.get("prompt"));
        obj.set("prompt_tag",result.get("prompt_tag"));

        // Variable rows are replaced wholesale. The type is read from the key "vartype" but
        // written to the field "var_type".
        DynamicObjectCollection collection = obj.getDynamicObjectCollection("var_configs");
        collection.clear();
        for (Map<String,Object> map : (List<Map<String,Object>>)result.get("var_configs")) {
            DynamicObject row = collection.addNew();
            row.set("var",map.get("var"));
            row.set("var_name",map.get("var_name"));
            row.set("var_type",map.get("vartype"));

        }
        // Saving here means both branches persist the record before enableGaiPrompt reloads it by
        // id.
        ConnectorUtil.save(obj);
    }
}
