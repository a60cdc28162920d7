package kd.isc.iscb.util.connector;

/**
 * 源系统上的事件绑定。
 */
public class EventBindingUtil {
	/** What a source system registers for a listener: EntityEventTrigger, an entity's operations. */
	public enum TriggerType {
		EntityEventTrigger
	}
}
