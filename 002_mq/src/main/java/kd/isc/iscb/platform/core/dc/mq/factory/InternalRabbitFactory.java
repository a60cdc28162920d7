package kd.isc.iscb.platform.core.dc.mq.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 平台内部消息队列（InternalRabbit）：队列由平台注册（编码为 region.queue），不自定义参数。
 */
public class InternalRabbitFactory implements MessageQueueServerFactory {
	@Override
	public MessageQueueServer create(DynamicObject cfg) {
		// The host's own message service carries these queues; this project has none of it.
		throw new IscBizException(ResManager.loadKDString("内部消息队列由平台消息服务承载，不能在此连接。", "InternalRabbitFactory_0", "isc-iscb-platform-core"));
	}

	@Override
	public boolean supportCustomParam() {
		return false;
	}
}
