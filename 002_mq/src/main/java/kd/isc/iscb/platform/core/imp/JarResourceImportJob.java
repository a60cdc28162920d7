/*
 * Imports the .dts files found under one class-path directory, from every folder and jar that
 * holds it. read collects the files into a map sorted by name; run parses each file with DtsUtil
 * and loads it under the entity named by its first non-reference line. It reports progress after
 * each file and checks for cancellation between files.
 */
package kd.isc.iscb.platform.core.imp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.zip.CRC32;

import kd.isc.iscb.platform.core.dts.DtsUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.dt.D;

/**
 * 把类路径目录下随程序发布的预置资源（.dts 文件）导入其实体，以文件中的 id 新增或覆盖。属主 id 由目录得出，
 * 同一目录同时只有一个导入作业。
 */
public class JarResourceImportJob extends Job {
	private final String dir;

	public JarResourceImportJob(String title, String dir) {
		// The owner id is the CRC32 of the directory's UTF-8 bytes, so the same directory always
		// gives the same id, a value from 0 to 2^32-1.
		super(title, ownerOf(dir));
		this.dir = dir;
	}

	private static long ownerOf(String dir) {
		CRC32 crc = new CRC32();
		crc.update(dir.getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}

	@Override
	protected String run() throws Exception {
		Map<String, byte[]> files = read();
		int resourceCount = 0;
		int done = 0;
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			if (isCancelled()) {
				break;
			}
			List<Map<String, Object>> lines = DtsUtil.read(new ByteArrayInputStream(file.getValue()));
			for (Map<String, Object> line : lines) {
				// Lines marked $isref are passed over when choosing the entity. The whole file is
				// loaded once under the entity of the first other line, and a file made only of
				// such lines loads nothing.
				if (!D.x(line.get("$isref"))) {
					resourceCount += DtsUtil.load(lines, D.s(line.get("$entityname")));
					break;
				}
			}
			// Integer percentages: with 3 files the steps are 33, 66, then 100.
			progress(++done * 100 / files.size(), file.getKey());
		}
		return "导入 " + files.size() + " 个文件，" + resourceCount + " 条资源。";
	}

	/** The files under the directory, from folders and jars on the class path: name to text. */
	private Map<String, byte[]> read() throws IOException, java.net.URISyntaxException {
		Map<String, byte[]> files = new TreeMap<>();
		Enumeration<URL> urls = getClass().getClassLoader().getResources(dir);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("jar".equals(url.getProtocol())) {
				JarURLConnection jar = (JarURLConnection) url.openConnection();
				for (Enumeration<JarEntry> entries = jar.getJarFile().entries(); entries.hasMoreElements();) {
					JarEntry entry = entries.nextElement();
					// In a jar, entries at any depth under dir are taken; in a folder, only its
					// direct files are.
					if (!entry.isDirectory() && entry.getName().startsWith(dir + "/")) {
						try (InputStream in = jar.getJarFile().getInputStream(entry)) {
							files.put(entry.getName(), in.readAllBytes());
						}
					}
				}
			} else {
				try (var paths = Files.list(Paths.get(url.toURI()))) {
					for (Path p : paths.filter(Files::isRegularFile).toList()) {
						// Keys take the jar-entry form dir/name, so a file of the same name found
						// in a later location replaces an earlier one.
						files.put(dir + "/" + p.getFileName(), Files.readAllBytes(p));
					}
				}
			}
		}
		return files;
	}
}
