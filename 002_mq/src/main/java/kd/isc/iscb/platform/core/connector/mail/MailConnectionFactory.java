/*
 * Opens a Jakarta Mail service for a mail link and connects it with the link's host, port, user
 * and password. KD_smtp gets a Transport; every other type gets a Store, using imap for KD_imap
 * and pop3 otherwise. close closes the service.
 */
package kd.isc.iscb.platform.core.connector.mail;

import java.util.Properties;

import jakarta.mail.Service;
import jakarta.mail.Session;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.util.dt.D;

/**
 * 邮件连接：收邮件（KD_pop3、KD_imap）登录邮箱，发邮件（KD_smtp）登录发送服务器；attr2 为是否 SSL。
 */
public class MailConnectionFactory implements ConnectionFactory {
	@Override
	public Object connect(DynamicObject cfg) throws Exception {
		String type = cfg.getString("database_type");
		// Any type that is neither KD_smtp nor KD_imap falls back to pop3, including a null type.
		String protocol = "KD_smtp".equals(type) ? "smtp" : "KD_imap".equals(type) ? "imap" : "pop3";
		Properties props = new Properties();
		// Property names are built from the protocol, e.g. mail.imap.ssl.enable, and the SSL flag
		// is taken from attr2.
		props.put("mail." + protocol + ".ssl.enable", String.valueOf(D.x(cfg.get("attr2"))));
		props.put("mail." + protocol + ".connectiontimeout", "10000");
		props.put("mail." + protocol + ".timeout", "10000");
		if ("smtp".equals(protocol)) {
			// SMTP needs auth switched on so that connect sends the user and password.
			props.put("mail.smtp.auth", "true");
		}
		Session session = Session.getInstance(props);
		Service service = "smtp".equals(protocol) ? session.getTransport(protocol) : session.getStore(protocol);
		service.connect(cfg.getString("server_ip"), cfg.getInt("server_port"), cfg.getString("user"), ConnectionConfig.getPassword(cfg));
		return service;
	}

	@Override
	public void close(Object connection) throws Exception {
		((Service) connection).close();
	}
}
