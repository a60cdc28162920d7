package kd.isc.iscb.formplugin.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 消息队列表单插件的基类。
 */
public abstract class AbstractMqFormPlugin extends AbstractFormPlugin {
	/** A record stored as enabled is not changed: the tip says to disable it first, the operation is cancelled, and true comes back. */
	protected boolean checkEnable(String entityName, BeforeDoOperationEventArgs e) {
		Object pk = getModel().getDataEntity().getPkValue();
		DynamicObject stored = D.l(pk) == 0 ? null : BusinessDataServiceHelper.loadSingle(pk, entityName, "enable");
		if (stored != null && D.x(stored.get("enable"))) {
			getView().showTipNotification(ResManager.loadKDString("方案启用中，请先禁用后修改。", "AbstractMqFormPlugin_0", "isc-iscb-platform-formplugin"));
			e.setCancel(true);
			return true;
		}
		return false;
	}

	/** Called when the record is turned off or on; nothing here. */
	protected void disableStatus(DynamicObject entity) {
	}
}
