/*
 * Gives connections to the platform's own database through Host.store, and turns entity operations
 * in this process into listener events. attachEvents registers a host trigger keyed by trigger
 * type and listener id. The trigger filters on entity name and operation, and passes the record's
 * required fields, shaped by pick, to EntityEventRouter. detachEvents removes the trigger by the
 * same key, so both calls must use the same type and listener id.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.mq.EntityEventRouter;
import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;

/**
 * 当前环境（self）与当前数据库（curdb）的连接：本环境自己的数据库。
 * 实体事件：本环境的操作即事件源，触发器把所需字段交给本进程里的中枢。
 */
public class SelfConnectionFactory implements ConnectionFactory {
	@Override
	public Object connect(DynamicObject cfg) throws Exception {
		return Host.store().connection();
	}

	@Override
	public void close(Object connection) throws Exception {
		((Connection) connection).close();
	}

	/** After an operation named in events succeeds on a record of the entity, the record's required fields go to the hub (this process). */
	@Override
	public void attachEvents(ConnectionWrapper cn, String iscHub, TriggerType type, long listenerId, String entity, String[] events, Map<String, Object> requires) {
		Host.meta().entity(entity);
		List<String> operations = Arrays.asList(events);
		Host.addTrigger(type + ":" + listenerId, (name, operation, record) -> {
			// The callback receives the entity name with each call, so it checks both the entity
			// and that the operation is one of events before routing.
			if (name.equals(entity) && operations.contains(operation)) {
				EntityEventRouter.onEvent(listenerId, entity, operation, pick(record, requires));
			}
		});
	}

	@Override
	public void detachEvents(ConnectionWrapper cn, String iscHub, TriggerType type, long listenerId, String entity) {
		Host.removeTrigger(type + ":" + listenerId);
	}

	/** The required fields of the record: a basedata field as its pk, an entry as its rows' required fields. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> pick(DynamicObject record, Map<String, Object> requires) {
		// Example: requires {billno:1, customer:1, entry:{qty:1}} gives {billno: value, customer:
		// its pk, entry: [{qty: value}, ...]}. A map value marks an entry and recurses into each
		// row; anything else is read as a field, in the order of requires.
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> field : requires.entrySet()) {
			if (field.getValue() instanceof Map) {
				List<Object> rows = new ArrayList<Object>();
				for (DynamicObject row : record.getDynamicObjectCollection(field.getKey())) {
					rows.add(pick(row, (Map<String, Object>) field.getValue()));
				}
				data.put(field.getKey(), rows);
			} else {
				Object v = record.get(field.getKey());
				// A reference value is replaced by its primary key, so the event carries the pk
				// rather than the whole object.
				data.put(field.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
			}
		}
		return data;
	}
}
