// Stand-in for the host (kd.bos): the host's internal message queues, a registry of the queues the
// setting mq.queues names (a comma list of region.queue).
package kd.bos.mq.support;

import kd.bos.host.Host;

public class QueueManager {
	/** The queue's name, region.queue, when it is registered; else null. */
	public static String get(String region, String queue) {
		String name = region + "." + queue;
		for (String q : Host.setting("mq.queues", "").split(",")) {
			if (q.trim().equals(name)) {
				return name;
			}
		}
		return null;
	}
}
