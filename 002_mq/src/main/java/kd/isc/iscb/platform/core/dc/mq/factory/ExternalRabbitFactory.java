/*
 * Turns a configuration record into a RabbitMQ server object by filling a RabbitMQ
 * ConnectionFactory with host, port, user, password and an optional virtual host. No connection is
 * opened here; the factory is handed to RabbitMQ together with the record. It also reports that
 * custom parameters are supported and lists their default keys.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import com.rabbitmq.client.ConnectionFactory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.rabbit.RabbitMQ;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class ExternalRabbitFactory implements MessageQueueServerFactory {
	@Override
	public MessageQueueServer create(DynamicObject cfg) {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(D.s(cfg.get("server_ip")));
		// The host is checked after it has been set, by reading it back from the factory. An empty
		// server_ip fails here, before the port and credentials are applied.
		if (StringUtil.isEmpty(factory.getHost()))
			throw new IscBizException(ResManager.loadKDString("服务器IP不能为空。", "ExternalRabbitFactory_0", "isc-iscb-platform-core", new Object[0]));
		factory.setPort(D.i(cfg.get("server_port")));
		factory.setUsername(D.s(cfg.get("user")));
		factory.setPassword(D.s(cfg.get("password")));
		String virtualHost = D.s(cfg.get("vhost"));
		// When the record yields no vhost, the factory's own default virtual host stays in place.
		if (virtualHost != null)
			factory.setVirtualHost(virtualHost);
		return new RabbitMQ(factory, cfg);
	}

	@Override
	public boolean supportCustomParam() {
		return true;
	}

	@Override
	public Map<String, Object> getDefaultConfig() {
		// Each key is listed with a null value, so the caller learns which custom parameters exist
		// (exchange, routingKey, existQueue) without being given any preset value.
		Map<String, Object> map = new HashMap<String, Object>(2);
		map.put("exchange", null);
		map.put("routingKey", null);
		map.put("existQueue", null);
		return map;
	}
}
