/*
 * A ConcurrentHashMap under this name, adding only a serialVersionUID.
 */
package kd.isc.iscb.util.data;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 读不加锁的映射。
 */
public class ReadLockFreeMap<K, V> extends ConcurrentHashMap<K, V> {
	private static final long serialVersionUID = 1L;
}
