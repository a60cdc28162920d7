package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 实体事件的路由（中枢）：源系统送来的实体事件由其发布方案（isc_mq_bill_data_pub）经消息队列发出，
 * 订阅者收到的实体数据交给该订阅者上启用的订阅方案（isc_mq_bill_data_sub，已缓存）。
 * 每一次发布、接收或失败记入事件队列（isc_event_queue，类型 E）。
 */
public class EntityEventRouter {
	private static Log logger = LogFactory.getLog(EntityEventRouter.class);
	private static final Map<Long, List<DynamicObject>> SUBSCRIPTIONS = new ConcurrentHashMap<Long, List<DynamicObject>>();

	/** Drops the cached subscribe plans: the next message is routed by the plans as they now stand. */
	public static void clearCache() {
		SUBSCRIPTIONS.clear();
	}

	/** An entity event for the listener (a publish plan): the plan, when enabled and of that entity, publishes {entity, event, data} through its message queue. */
	public static void onEvent(long listenerId, String entity, String event, Map<String, Object> data) {
		DynamicObject plan = BusinessDataServiceHelper.loadSingle(listenerId, "isc_mq_bill_data_pub");
		if (plan == null || !D.x(plan.get("enable")) || !entity.equals(entityOf(plan))) {
			return;
		}
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		message.put("entity", entity);
		message.put("event", event);
		message.put("data", data);
		String text = Json.toString(message);
		try {
			MessageQueueManager.publish(plan.getLong("message_queue_id"), text.getBytes(StandardCharsets.UTF_8));
			record(plan, entity, event, text, "P", null);
		} catch (RuntimeException e) {
			logger.warn("publish plan " + plan.getString("number") + " failed:", e);
			record(plan, entity, event, text, "F", e.getMessage());
		}
	}

	/** A message the subscriber received: if it is an entity event, each enabled subscribe plan on the subscriber for its entity receives it. */
	static void receive(long subscriberId, byte[] data) {
		String text = new String(data, StandardCharsets.UTF_8);
		Object message = text.trim().startsWith("{") ? Json.toObject(text) : null;
		if (!(message instanceof Map) || ((Map<?, ?>) message).get("entity") == null) {
			return;
		}
		String entity = ((Map<?, ?>) message).get("entity").toString();
		for (DynamicObject plan : SUBSCRIPTIONS.computeIfAbsent(subscriberId, EntityEventRouter::plans)) {
			if (entity.equals(entityOf(plan))) {
				logger.info("subscribe plan " + plan.getString("number") + " received: " + text);
				record(plan, entity, D.s(((Map<?, ?>) message).get("event")), text, "R", null);
			}
		}
	}

	private static List<DynamicObject> plans(long subscriberId) {
		QFilter[] filters = { new QFilter("message_queue", "=", subscriberId), new QFilter("enable", "=", "1") };
		List<DynamicObject> plans = Arrays.asList(BusinessDataServiceHelper.load("isc_mq_bill_data_sub", "id,number,meta_data", filters));
		plans.forEach(EntityEventRouter::entityOf);
		return plans;
	}

	/** The entity of the plan's integration object (isc_metadata_schema). */
	private static String entityOf(DynamicObject plan) {
		DynamicObject meta = plan.getDynamicObject("meta_data");
		return meta == null ? null : meta.getString("full_name");
	}

	private static void record(DynamicObject plan, String entity, String event, String data, String state, String error) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("isc_event_queue");
		row.set("type", "E");
		row.set("listener", plan.getPkValue());
		row.set("entity", entity);
		row.set("event", event);
		row.set("data", data);
		row.set("state", state);
		row.set("message", error);
		row.set("createtime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { row });
	}
}
