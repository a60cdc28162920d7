package kd.isc.iscb.platform.core.dc.mq;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 消息队列服务的缓存：服务 id → 已连上的服务。
 */
public class MessageQueueManager {
	private static final Map<Long, MessageQueueServer> SERVERS = new ReadLockFreeMap<Long, MessageQueueServer>();

	/** The server, connected on first use (which tests the connection); its enabled subscribers listen from then on. */
	public static MessageQueueServer get(long serverId) {
		MessageQueueServer server = SERVERS.get(serverId);
		return server == null ? connect(serverId) : server;
	}

	/** The server if it is connected in this process, else null: nothing connects. */
	static MessageQueueServer connected(long serverId) {
		return SERVERS.get(serverId);
	}

	private static synchronized MessageQueueServer connect(long serverId) {
		MessageQueueServer server = SERVERS.get(serverId);
		if (server == null) {
			DynamicObject cfg = BusinessDataServiceHelper.loadSingle(serverId, "isc_mq_server");
			server = ((MessageQueueServerFactory) FactoryManager.get(cfg.getString("type"))).create(cfg);
			MessageQueueInitiator.attachListeners(server);
			SERVERS.put(serverId, server);
		}
		return server;
	}

	/** Drops the server: its listeners stop and its connections close. */
	public static synchronized void remove(long serverId) {
		MessageQueueServer server = SERVERS.remove(serverId);
		if (server != null) {
			server.detachListeners();
			server.close();
		}
	}

	/** Connects the server anew, with its listeners. */
	public static synchronized void reset(long serverId) {
		remove(serverId);
		get(serverId);
	}

	/** Publishes the data through the publisher: to its topic (number) on its server, with its custom parameters; a disabled server is refused. */
	public static void publish(long publisherId, byte[] data) {
		DynamicObject publisher = BusinessDataServiceHelper.loadSingle(publisherId, "isc_mq_publisher");
		DynamicObject server = publisher.getDynamicObject("group");
		if (!D.x(server.get("enable"))) {
			throw new IscBizException(String.format(ResManager.loadKDString("消息队列服务“%s”未启用，不能发布消息。", "MessageQueueManager_0", "isc-iscb-platform-core"), server.getString("name")));
		}
		get(D.l(publisher.get("group_id"))).publish(publisher.getString("number"), new PublishedMessage(data), D.s(publisher.get("custom_config")));
	}
}
