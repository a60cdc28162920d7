/*
 * Fills an entry grid with one row per Swagger operation, taken from the "swagger" custom
 * parameter, and keeps each operation's name beside its raw data. When the select_opers operation
 * runs, the data of the one chosen row goes to a new isc_apic_webapi form opened under the
 * grandparent view, and the parent view is closed. Any failure is shown as an error message
 * instead.
 */
package kd.isc.iscb.formplugin.apic.wsdl;

import java.util.EventObject;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.except.IscBizException;

public class SelecSwaggerOperFormplugin extends AbstractFormPlugin {
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String OPERATION = "operation";
    private static final String OPERATION_DATA = "operation_data";

    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The map's keys become the visible operation names, and its values are kept unchanged in
        // operation_data so they can be handed on later.
        Map<String, String> swagger = (Map<String, String>)params.get("swagger");

        // Clearing the grid first means a rebind never leaves rows from an earlier load next to
        // the new ones.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        
        for (Entry<String, String> entry : swagger.entrySet()) {
            DynamicObject obj = entries.addNew();
            obj.set(OPERATION, entry.getKey()); //标题的name
            obj.set(OPERATION_DATA, entry.getValue());
        }
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The parent view is closed only after select_oper returns; if it throws, the catch shows
        // the message and the windows stay open.
        if ("select_opers".equals(args.getOperateKey())) {
            try {
                this.select_oper();
                
                this.getView().getParentView().close();
            }
            catch (Throwable e) {
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }
    }

    // 用选中操作的数据打开新的 WebAPI 表单，只允许选择一行
    private void select_oper() {
        // Selecting no rows, or several, leads to the else branch and raises the "choose an
        // operation to import" error.
        int[] selectedRows =  ((EntryGrid)this.getView().getControl(ENTRY_ENTITY)).getSelectRows();

        if (selectedRows.length == 1) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectedRows[0]);
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            // The new form gets the custom parameters this form was opened with, plus the selected
            // operation's data under SwaggerString.
            params.put("SwaggerString", rowEntity.getString(OPERATION_DATA));
            // The new form is attached to the grandparent view, which is not the view closed on
            // the next line.
            FormOpener.addNewByParent(this, "isc_apic_webapi", params, this.getView().getParentView().getParentView());
            this.getView().getParentView().close(); //去掉导入窗口
            this.getView().sendFormAction(this.getView().getParentView()); //刷新父form页面
        } else {
            throw new IscBizException(
                    ResManager.loadKDString("请选择要导入的操作", "SelectWsdlOperFormplugin_0", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        
        String action = evt.getActionId();
        if ("close_current_win".equals(action)) {
            getView().close();
        }
    }
}
