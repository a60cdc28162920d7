/*
 * Immutable pair of a connection's licence state text and its licence serial number.
 */
package kd.isc.iscb.platform.core.license.n;

/**
 * 一个连接的许可：状态与许可序列号。
 */
public class ConnectionInfo {
	private final String state;
	private final String licenseSN;

	ConnectionInfo(String state, String licenseSN) {
		this.state = state;
		this.licenseSN = licenseSN;
	}

	public String getStateString() {
		return state;
	}

	public String getLicenseSN() {
		return licenseSN;
	}
}
