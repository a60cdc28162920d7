/*
 * Shared form logic for the WebAPI edit page, which depends on the model field is_multipart.
 * initRequestBodyTypeCombo narrows the choices in the request-body type combo by mode.
 * checkMultipart scans the request-body rows and reports the first row that breaks a multipart
 * rule.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.util.dt.D;

/**
 * 共用的界面逻辑。
 */
public class WebApiFormUtil implements Const {

    public static void initRequestBodyTypeCombo(AbstractFormPlugin form) {
        // The options come from the combo property's declared items, so each call starts from the
        // full list rather than from an earlier narrowed one.
        ComboEdit comboEdit = form.getView().getControl("req_b_param_type");
        ComboProp comboProp = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> items = comboProp.getComboItems();
        List<ComboItem> newList = getTypeComboItems(form, items);
        comboEdit.setComboItems(newList);
        // Refreshing the web_req_body entry makes the grid show the replaced options.
        form.getView().updateView("web_req_body");
    }

    private static List<ComboItem> getTypeComboItems(AbstractFormPlugin form,
                                                     List<ValueMapItem> items) {
        List<ComboItem> newList = new ArrayList<>();
        // In multipart mode only string and IERP_FILE survive; otherwise every item except
        // IERP_FILE is kept. Either way the declared order is preserved.
        if (isMultipart(form)) {
            // multipart模式，只允许2种
            for (ValueMapItem item : items) {
                if (isMultipartSupportedType(item.getValue())) {
                    newList.add(new ComboItem(item.getName(), item.getValue()));
                }
            }
        } else {
            for (ValueMapItem item : items) {
                if (!"IERP_FILE".equals(item.getValue())) {
                    newList.add(new ComboItem(item.getName(), item.getValue()));
                }
            }
        }
        return newList;
    }

    // 判断当前是不是multipart模式
    public static boolean isMultipart(AbstractFormPlugin form) {
        return D.x(form.getView().getModel().getValue("is_multipart"));
    }

    // multipart模式支持的类型
    private static boolean isMultipartSupportedType(String value) {
        return "string".equals(value) || "IERP_FILE".equals(value);
    }

    // 保存检查multipart约束条件。
    public static boolean checkMultipart(AbstractFormPlugin form) {
        // Outside multipart mode no rows are checked and the method returns false.
        if (isMultipart(form)) {
            DynamicObject dataEntity = form.getView().getModel().getDataEntity(true);
            DynamicObjectCollection reqBody = dataEntity.getDynamicObjectCollection("web_req_body");
            for (DynamicObject item : reqBody) {
                // The array check runs before the type check, so a row that breaks both rules
                // reports only the single-value tip.
                if (item.getBoolean("req_b_param_is_array")) {
                    // multipart模式只支持单值参数
                    String tip = ResManager.loadKDString("multipart/form-data格式只支持单值参数", "WebApiFormPlugin_40", "isc-iscb-platform-formplugin");
                    form.getView().showTipNotification(tip);
                    // A return of true means a violation was found and a tip has been shown; the
                    // scan stops at the first offending row.
                    return true;
                }
                if (!isMultipartSupportedType(item.getString("req_b_param_type"))) {
                    // multipart模式只支持字符串或苍穹附件类型参数
                    String tip = ResManager.loadKDString("multipart/form-data格式只支持字符串或苍穹附件类型参数", "WebApiFormPlugin_41", "isc-iscb-platform-formplugin");
                    form.getView().showTipNotification(tip);
                    return true;
                }
            }
        }
        return false;
    }
}
