package kd.isc.iscb.platform.core.license.n;

/**
 * 当前账套的许可。
 */
public class AccountInfo {
	private final String state;

	AccountInfo(String state) {
		this.state = state;
	}

	/** The server's licence: the licence service granted none, so each is in the account's state, with no serial number. */
	public ConnectionInfo getMqConnection(long serverId) {
		return new ConnectionInfo(state, "");
	}
}
