// Stand-in for the host (kd.bos): unique long ids.
package kd.bos.id;

import kd.bos.host.Host;

public class IDService {
	private static final IDService SERVICE = new IDService();

	public static IDService get() {
		return SERVICE;
	}

	public long genLongId() {
		return Host.store().newId();
	}
}
