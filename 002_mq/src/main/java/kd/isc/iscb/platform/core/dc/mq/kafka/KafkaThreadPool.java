/*
 * One shared, unbounded cached pool that runs Kafka consumer tasks on daemon threads.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Kafka 消费者线程：每个消费者占一个线程直到暂停，故池不设上限。
 */
class KafkaThreadPool {
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "isc-kafka-consumer");
		// Daemon threads do not keep the JVM from exiting.
		t.setDaemon(true);
		return t;
	});

	static void execute(Runnable task) {
		POOL.execute(task);
	}
}
