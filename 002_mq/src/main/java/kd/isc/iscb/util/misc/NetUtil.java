package kd.isc.iscb.util.misc;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 本机网络信息。
 */
public class NetUtil {
	/** This node's IP address; the loopback address when the host name does not resolve. */
	public static String getLocalAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
