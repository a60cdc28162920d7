/*
 * Edits application-wide integration parameters. On load, each stored parameter whose key matches
 * a property of the form is copied into the model, and then each ckb_ checkbox is set from its
 * stored field. While the user edits, a checkbox change is copied back into its stored field, and
 * turning on ES log dumping is undone when MC has no ES storage. After a successful save, nine
 * named fields are read from the model and written back through AppParameterServiceHelper.
 */
package kd.isc.iscb.formplugin.app;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.util.dt.D;

public class AppParameterFormPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {
            Map<String, Object> params = AppParameterServiceHelper.getAllParameters();
            DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
            for (Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                // Stored keys that have no matching property on the form are skipped rather than
                // set.
                if (properties.containsKey(key)) {
                    this.getModel().setValue(key, entry.getValue());
                }
            }
        } catch (Exception e1) {
            // A failed load shows the error, and the form still binds with any values that were
            // set before the failure.
            FormOpener.showErrorMessage(this.getView(), e1);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Parameters are written only after the platform's own save reports success; a null
        // operation result counts as a failure.
        if ("save".equals(evt.getOperateKey()) && isSuccess(evt)) {
            String category = D.s(this.getModel().getValue("schema_category"));
            String pushType = D.s(this.getModel().getValue("event_push_type"));
            String enableControl = D.s(this.getModel().getValue("enable_control"));
            String enable_trace = D.s(this.getModel().getValue("enable_trace"));
            String enable_isc_es = D.s(this.getModel().getValue("enable_isc_es"));
            // max_db_exist_days is the only value converted with D.i, so it goes into the map as
            // an int while the others go in as strings.
            int max_db_exist_days = D.i(this.getModel().getValue("max_db_exist_days"));
            String enable_http_trace = D.s(this.getModel().getValue("enable_http_trace"));
            String sync_aievent_model = D.s(this.getModel().getValue("sync_aievent_model"));
            String save_flex_with_obj = D.s(this.getModel().getValue("save_flex_with_obj"));
            Map<String, Object> params = new HashMap<>();
            params.put("schema_category", category);
            params.put("event_push_type", pushType);
            params.put("enable_control", enableControl);
            params.put("enable_trace", enable_trace);
            params.put("enable_isc_es", enable_isc_es);
            params.put("max_db_exist_days", max_db_exist_days);
            params.put("enable_http_trace", enable_http_trace);
            params.put("sync_aievent_model", sync_aievent_model);
            params.put("save_flex_with_obj", save_flex_with_obj);
            try {
                // The success notification is shown only when putAppParameters returns without
                // throwing.
                AppParameterServiceHelper.putAppParameters(params);
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AppParameterFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            } catch (Exception e) {
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        // Only the first change entry's new value is read, and it is turned into a string for the
        // checkbox mapping.
        String value = D.s(e.getChangeSet()[0].getNewValue());
        setValueByNew(name, value);
        // The ES check needs exactly one change, a truthy new value for enable_isc_es, and ES
        // storage not enabled in MC; it looks at the stored field, not at the checkbox.
        if (changeSet.length == 1 && "enable_isc_es".equals(name) && D.x(changeSet[0].getNewValue())
                && !EsLogUtil.isMCEsEnabled()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("只有MC启用了ES存储，才允许启用”转储日志到ES“", "AppParameterFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
            // Both the stored field and its checkbox are reset, so the two agree after the
            // rejection.
            this.getModel().setValue("enable_isc_es", Boolean.FALSE);
            this.getModel().setValue("ckb_enable_isc_es", Boolean.FALSE);
        }
    }

    /**
     * Property names other than the four ckb_ fields do nothing here, so only checkbox edits are
     * copied to stored fields.
     */
    private void setValueByNew(String name, String value) {
        if ("ckb_enable_trace".equals(name))
            setEnableTrace(value);
        else if ("ckb_enable_control".equals(name))
            setEnableControl(value);
        else if ("ckb_enable_http_trace".equals(name))
            setEnableHttpTrace(value);
        else if ("ckb_enable_isc_es".equals(name))
            setEnableIscES(value);
    }

    private void setEnableIscES(String value) {
        if ("true".equals(value))
            this.getModel().setValue("enable_isc_es", Boolean.TRUE);
        else
            this.getModel().setValue("enable_isc_es", Boolean.FALSE);
    }

    private void setEnableHttpTrace(String value) {
        if ("true".equals(value))
            this.getModel().setValue("enable_http_trace", Boolean.TRUE);
        else
            this.getModel().setValue("enable_http_trace", Boolean.FALSE);
    }

    /**
     * Unlike the other three flags, enable_control is stored as text: a value of "true" becomes
     * "yes", and "false" or any other text becomes "no".
     */
    private void setEnableControl(String value) {
        if ("true".equals(value))
            this.getModel().setValue("enable_control", "yes");
        else
            this.getModel().setValue("enable_control", "no");
    }

    private void setEnableTrace(String value) {
        if ("true".equals(value))
            this.getModel().setValue("enable_trace", Boolean.TRUE);
        else
            this.getModel().setValue("enable_trace", Boolean.FALSE);
    }

    /**
     * A null operation result is treated as a failed operation, not as a success.
     */
    private boolean isSuccess(AfterDoOperationEventArgs evt) {
        return evt.getOperationResult() != null && evt.getOperationResult().isSuccess();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Each checkbox is checked only when its stored value's string form is exactly "true" (or
        // "yes" for enable_control); any other value, including none, leaves it unchecked.
        String enableTrace = D.s(this.getModel().getValue("enable_trace"));
        this.getModel().setValue("ckb_enable_trace", "true".equals(enableTrace) ? Boolean.TRUE : Boolean.FALSE);
        getView().updateView("ckb_enable_trace");

        String enableControl = D.s(this.getModel().getValue("enable_control"));
        // For example, a stored "yes" checks ckb_enable_control, while "no" or an empty value
        // leaves it unchecked, which matches what setEnableControl writes.
        this.getModel().setValue("ckb_enable_control", "yes".equals(enableControl) ? Boolean.TRUE : Boolean.FALSE);
        getView().updateView("ckb_enable_control");

        String enableHttpTrace = D.s(this.getModel().getValue("enable_http_trace"));
        this.getModel().setValue("ckb_enable_http_trace", "true".equals(enableHttpTrace) ? Boolean.TRUE : Boolean.FALSE);
        getView().updateView("ckb_enable_http_trace");

        String enableIscES = D.s(this.getModel().getValue("enable_isc_es"));
        this.getModel().setValue("ckb_enable_isc_es", "true".equals(enableIscES) ? Boolean.TRUE : Boolean.FALSE);
        getView().updateView("ckb_enable_isc_es");
    }
}
