package kd.isc.iscb.platform.core.dc.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 消息队列服务工厂：按服务类型连上服务器。
 */
public interface MessageQueueServerFactory {
	MessageQueueServer create(DynamicObject cfg);

	boolean supportCustomParam();

	/** The custom parameters the type knows, each with its default; none by default. */
	default Map<String, Object> getDefaultConfig() {
		return new HashMap<String, Object>(0);
	}
}
