package kd.isc.iscb.platform.core.api;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;

/**
 * 读取上传到临时文件缓存的文件。
 */
public class DownLoadUtil {
	/** The uploaded file's text (UTF-8), by its url in the temp-file cache. */
	public static String getData(String url) throws Exception {
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
