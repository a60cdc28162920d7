package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 订阅者的监听：每个启用的订阅者（isc_mq_subscriber）在其服务上监听其主题（编码）。
 */
public class MessageQueueInitiator {
	private static Log logger = LogFactory.getLog(MessageQueueInitiator.class);
	private static final String SUBSCRIBER = "isc_mq_subscriber";

	/** The enabled servers of these subscribers listen anew, for each of their enabled subscribers. */
	public static void resetListeners(List<Long> subscriberIds) {
		Set<Long> serverIds = new LinkedHashSet<Long>();
		for (Long id : subscriberIds) {
			DynamicObject subscriber = BusinessDataServiceHelper.loadSingle(id, SUBSCRIBER);
			serverIds.add(D.l(subscriber.get("group_id")));
		}
		for (long serverId : serverIds) {
			DynamicObject server = BusinessDataServiceHelper.loadSingle(serverId, "isc_mq_server");
			if (server != null && D.x(server.get("enable"))) {
				MessageQueueServer mq = MessageQueueManager.get(serverId);
				mq.detachListeners();
				attachListeners(mq);
			}
		}
	}

	/** Stops the listeners of the server where it is connected; a server not connected is left so. */
	public static void disableAllListeners(long serverId) {
		MessageQueueServer server = MessageQueueManager.connected(serverId);
		if (server != null) {
			server.detachListeners();
		}
	}

	/** Each enabled subscriber of the server listens; one that cannot logs its error, and the server and the others go on. */
	static void attachListeners(MessageQueueServer server) {
		QFilter[] filters = { new QFilter("group", "=", server.getId()), new QFilter("enable", "=", "1") };
		for (DynamicObject subscriber : BusinessDataServiceHelper.load(SUBSCRIBER, "id,number,custom_config", filters)) {
			try {
				server.attachListener(subscriber.getString("number"), new SubscriberReceiver(subscriber.getLong("id"), subscriber.getString("number")), D.s(subscriber.get("custom_config")));
			} catch (RuntimeException e) {
				logger.warn("subscriber " + subscriber.getString("number") + " cannot listen:", e);
			}
		}
	}

	/** Hands what a subscriber receives on: it is logged, and entity data goes to the subscriber's subscribe plans (the integration that takes it further is not part of this project). */
	private static class SubscriberReceiver implements MessageReceiver {
		private final long id;
		private final String number;

		SubscriberReceiver(long id, String number) {
			this.id = id;
			this.number = number;
		}

		@Override
		public void handleMessage(byte[] data) {
			logger.info("subscriber " + number + " received: " + new String(data, StandardCharsets.UTF_8));
			EntityEventRouter.receive(id, data);
		}
	}
}
