package kd.isc.iscb.platform.core.connector;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 连接配置与连接器的公共操作。
 */
public class ConnectorUtil {
	/** A link to the current environment (self, curdb) keeps the current account and tenant when it is saved. */
	public static void setCurrentAccount(BeforeDoOperationEventArgs args, IDataModel model) {
		String type = D.s(model.getValue("database_type"));
		if (!args.isCancel() && ("self".equals(type) || "curdb".equals(type))) {
			model.setValue("account", RequestContext.get().getAccountId());
			model.setValue("tenant", RequestContext.get().getTenantId());
		}
	}

	/** Saves the record as it is, without an operation. */
	public static void save(DynamicObject record) {
		SaveServiceHelper.save(new DynamicObject[] { record });
	}

	/** Runs the operation on the records as they are (all of one entity); a failure throws with its message. */
	public static void doBatchAction(DynamicObject[] records, String opKey) {
		if (records.length > 0) {
			OperationResult result = OperationServiceHelper.executeOperate(opKey, records[0].getDataEntityType().getName(), records, OperateOption.create());
			if (!result.isSuccess()) {
				throw new IscBizException(result.getMessage());
			}
		}
	}

	/** Whether servers calling this environment back must give the link's access password (app parameter callback_password_required). */
	public static boolean passwordRequired() {
		return D.x(SystemParamServiceHelper.loadAppParameterFromCache(AppParameterServiceHelper.appParam(), "callback_password_required"));
	}

	/**
	 * The key a remote side (an eas server, a database proxy, a remote environment) calls this
	 * environment back with: the address, account and tenant, the link and its callback user, as Base64 JSON.
	 */
	public static String getAccessKey(DynamicObject link) {
		Map<String, Object> key = new LinkedHashMap<>();
		key.put("url", UrlService.getDomainContextUrl());
		key.put("tenant", RequestContext.get().getTenantId());
		key.put("account", RequestContext.get().getAccountId());
		key.put("id", link.getPkValue());
		key.put("number", link.getString("number"));
		key.put("user", link.getString("ierp_proxy_user.username"));
		return Base64.getEncoder().encodeToString(Json.toString(key).getBytes(StandardCharsets.UTF_8));
	}

	/** Where the link's source system sends its events: this environment's hub (its address). */
	public static String getIscHub(DynamicObject link) {
		return UrlService.getDomainContextUrl();
	}

	/** Closes the connection; a failure is only logged. */
	public static void close(ConnectionWrapper cn) {
		if (cn != null) {
			cn.close();
		}
	}
}
