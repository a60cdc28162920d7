/*
 * Runs a single-node Kafka server inside this JVM, acting as both broker and controller, with its
 * data in a fresh temporary directory. The constructor writes a config file, formats the storage
 * under a random cluster id, then starts the server; close shuts it down, waits for that, and
 * deletes the directory. Tests call start and connect through address, while main keeps one
 * running until the process ends.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;

/** A real Kafka broker (KRaft: broker and controller in one) on 127.0.0.1, for the tests; main starts one for a manual run. */
public final class KafkaBroker implements AutoCloseable {
	private final KafkaRaftServer server;
	private final File dir;
	public final String address;

	private KafkaBroker(int port) throws IOException {
		dir = Files.createTempDirectory("kafka").toFile();
		// The controller listener needs its own port, found the same way as the broker's.
		int controller = freePort();
		Properties p = new Properties();
		p.put("process.roles", "broker,controller");
		p.put("node.id", "1");
		p.put("controller.quorum.voters", "1@127.0.0.1:" + controller);
		p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controller);
		p.put("controller.listener.names", "CONTROLLER");
		p.put("log.dirs", dir.getPath());
		// With a single node, each internal topic needs a replication factor and minimum in-sync
		// count of 1, or those topics cannot be created.
		p.put("offsets.topic.replication.factor", "1");
		p.put("transaction.state.log.replication.factor", "1");
		p.put("transaction.state.log.min.isr", "1");
		p.put("share.coordinator.state.topic.replication.factor", "1");
		p.put("share.coordinator.state.topic.min.isr", "1");
		// No rebalance delay, so a consumer group gets its partitions at once instead of after the
		// default wait.
		p.put("group.initial.rebalance.delay.ms", "0");
		File config = new File(dir, "server.properties");
		try (OutputStream out = new FileOutputStream(config)) {
			p.store(out, null);
		}
		// KRaft storage must be formatted before startup; the tool's output is thrown away.
		StorageTool.execute(new String[] { "format", "-t", Uuid.randomUuid().toString(), "-c", config.getPath() }, new PrintStream(OutputStream.nullOutputStream()));
		server = new KafkaRaftServer(KafkaConfig.fromProps(p), Time.SYSTEM);
		server.startup();
		address = "127.0.0.1:" + port;
	}

	public static KafkaBroker start() throws IOException {
		return new KafkaBroker(freePort());
	}

	/**
	 * Binding port 0 lets the OS pick a free port, which is read and then released for Kafka to
	 * use.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Override
	public void close() throws IOException {
		server.shutdown();
		server.awaitShutdown();
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			// Reverse order visits files before their directories, so each directory is empty when
			// it is deleted.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/** Starts a broker on the port given (9092 by default) until the process ends. */
	public static void main(String[] args) throws IOException {
		KafkaBroker broker = new KafkaBroker(args.length > 0 ? Integer.parseInt(args[0]) : 9092);
		System.out.println("Kafka broker on " + broker.address);
		// Blocks until the server shuts down.
		broker.server.awaitShutdown();
	}
}
