// Stand-in for the host (kd.bos): the host's caches; the stand-in has the temp-file store.
package kd.bos.cache;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final TempFileCache tempFileCache = new TempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}
}
