/*
 * Opens an SSH session with password login and returns an sftp channel on it; close disconnects
 * the channel and then its session.
 */
package kd.isc.iscb.platform.core.connector.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;

/**
 * SFTP 连接：SSH 会话上的 sftp 通道。
 */
public class SftpConnectionFactory implements ConnectionFactory {
	@Override
	public Object connect(DynamicObject cfg) throws Exception {
		Session session = new JSch().getSession(cfg.getString("user"), cfg.getString("server_ip"), cfg.getInt("server_port"));
		session.setPassword(ConnectionConfig.getPassword(cfg));
		// Host keys are not checked, so connecting needs no known-hosts entry.
		session.setConfig("StrictHostKeyChecking", "no");
		// Both the session connect and the channel connect wait at most 10000 ms.
		session.connect(10000);
		try {
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect(10000);
			return sftp;
		} catch (Exception e) {
			session.disconnect();
			throw e;
		}
	}

	@Override
	public void close(Object connection) throws Exception {
		ChannelSftp sftp = (ChannelSftp) connection;
		sftp.disconnect();
		sftp.getSession().disconnect();
	}
}
