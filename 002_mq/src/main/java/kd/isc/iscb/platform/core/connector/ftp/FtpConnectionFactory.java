/*
 * Opens an FTPClient to the configured host and port, sets the control encoding when a charset is
 * given, and logs in with the link's user and password. A client is returned only after both the
 * connect reply and the login succeed. close logs out and then disconnects, even when logout
 * throws.
 */
package kd.isc.iscb.platform.core.connector.ftp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.util.dt.D;

/**
 * FTP 连接：登录后按配置进入被动模式（attr9 = Passive）。
 */
public class FtpConnectionFactory implements ConnectionFactory {
	@Override
	public Object connect(DynamicObject cfg) throws Exception {
		FTPClient ftp = new FTPClient();
		ftp.setConnectTimeout(10000);
		String charset = D.s(cfg.get("charset"));
		if (charset != null) {
			ftp.setControlEncoding(charset);
		}
		ftp.connect(cfg.getString("server_ip"), cfg.getInt("server_port"));
		// When the connect reply is negative, login is skipped by short-circuit. Either failure
		// disconnects before throwing, and the exception message carries the server's trimmed
		// reply text.
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(cfg.getString("user"), ConnectionConfig.getPassword(cfg))) {
			String reply = ftp.getReplyString();
			ftp.disconnect();
			throw new IOException("FTP: " + (reply == null ? "" : reply.trim()));
		}
		// Passive mode is set on the client side after login, and only for the exact value
		// Passive.
		if ("Passive".equals(cfg.getString("attr9"))) {
			ftp.enterLocalPassiveMode();
		}
		return ftp;
	}

	@Override
	public void close(Object connection) throws Exception {
		FTPClient ftp = (FTPClient) connection;
		try {
			ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}
}
