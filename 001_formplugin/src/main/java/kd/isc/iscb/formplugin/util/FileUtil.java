package kd.isc.iscb.formplugin.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 随程序发布的文本文件（与本类同一目录）。
 */
public class FileUtil {
	/** The text of the file, UTF-8; null when there is no such file. */
	public static String loadDemoFile(String fileName) {
		try (InputStream in = FileUtil.class.getResourceAsStream(fileName)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
