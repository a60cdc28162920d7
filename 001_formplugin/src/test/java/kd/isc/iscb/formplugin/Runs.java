package kd.isc.iscb.formplugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.Runner;

/** Runs the runner's actions on a fresh store seeded with the README's example records. */
public final class Runs {
	private Runs() {
	}

	public static List<String> run(String... actions) {
		return runWith("../examples/seed.json", actions);
	}

	/** The same on the records of another seed file. */
	public static List<String> runWith(String seed, String... actions) {
		try {
			return runOn(Files.readString(Path.of(seed)), actions);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The same on the records of a seed given as JSON text. */
	public static List<String> runOn(String seedJson, String... actions) {
		Host.reset();
		Host.echo = null;
		Host.seed(JSON.parseObject(seedJson));
		return Runner.run(actions);
	}
}
