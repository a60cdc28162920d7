package kd.isc.iscb.platform.core.imp;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.zip.CRC32;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;

/**
 * 把类路径目录下随程序发布的预置资源导入其实体。每个文件每行一个 JSON 对象：$entityname 为实体，
 * 其余为字段；按 number 新增或更新。属主 id 由目录得出，同一目录同时只有一个导入作业。
 */
public class JarResourceImportJob extends Job {
	private final String dir;

	public JarResourceImportJob(String title, String dir) {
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
		Map<String, String> files = read();
		int n = 0;
		int done = 0;
		for (Map.Entry<String, String> f : files.entrySet()) {
			if (isCancelled()) {
				break;
			}
			for (String line : f.getValue().split("\r?\n")) {
				if (!line.trim().isEmpty()) {
					save(JSON.parseObject(line));
					n++;
				}
			}
			progress(++done * 100 / files.size(), f.getKey());
		}
		return "导入 " + files.size() + " 个文件，" + n + " 条资源。";
	}

	private static void save(JSONObject o) {
		String entity = (String) o.remove("$entityname");
		DynamicObject row = BusinessDataServiceHelper.loadSingle(entity, new QFilter[] { new QFilter("number", "=", o.getString("number")) });
		if (row == null) {
			row = BusinessDataServiceHelper.newDynamicObject(entity);
		}
		for (Map.Entry<String, Object> v : o.entrySet()) {
			row.set(v.getKey(), v.getValue());
		}
		SaveServiceHelper.save(new DynamicObject[] { row });
	}

	/** The files under the directory, from folders and jars on the class path: name to text. */
	private Map<String, String> read() throws IOException, java.net.URISyntaxException {
		Map<String, String> files = new TreeMap<>();
		Enumeration<URL> urls = getClass().getClassLoader().getResources(dir);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if ("jar".equals(url.getProtocol())) {
				JarURLConnection jar = (JarURLConnection) url.openConnection();
				for (Enumeration<JarEntry> e = jar.getJarFile().entries(); e.hasMoreElements();) {
					JarEntry entry = e.nextElement();
					if (!entry.isDirectory() && entry.getName().startsWith(dir + "/")) {
						try (InputStream in = jar.getJarFile().getInputStream(entry)) {
							files.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
						}
					}
				}
			} else {
				try (var paths = Files.list(Paths.get(url.toURI()))) {
					for (Path p : paths.filter(Files::isRegularFile).toList()) {
						files.put(dir + "/" + p.getFileName(), Files.readString(p));
					}
				}
			}
		}
		return files;
	}
}
