package kd.isc.iscb.platform.core.util;

import kd.bos.cache.CacheFactory;

/**
 * Files of the host's file services.
 */
public class FileUtil {

	/** Lets the form download the temp file at the url. */
	public static void addDownloadPermission(String formId, String url, String appId) {
		CacheFactory.getCommonCacheFactory().getTempFileCache().addDownloadPermission(formId, url, appId);
	}
}
