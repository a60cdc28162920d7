/*
 * Checks the rules the link jobs rest on: the checks each form runs before saving, and the
 * defaults a link type, protocol or port fills in. Both tests use DatabaseLinkJobsTest.run, so
 * they start from the same links seed. Each test replays one long action sequence and then counts
 * or matches the output lines.
 */
package kd.isc.iscb.formplugin.dc;

import static kd.isc.iscb.formplugin.dc.DatabaseLinkJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the link jobs rest on: save checks per form, the per-type defaults. */
class DatabaseLinkRulesTest {
	@Test
	void saveChecksRefuseIncompleteOrDuplicateLinks() {
		// Saves in order: eas without a proxy user and eas with proxy user 502 are both cancelled.
		// S-1 saves. S-2 is cancelled because this account already has one. S-3, opened with
		// source_app=dev, saves. The udf link with a PostgreSQL JDBC URL is cancelled, and so is
		// the common link whose parameters are too long.
		List<String> out = run("open isc_database_link_eas number=eas dum_link=1010", "set server_ip 127.0.0.1", "set data_center dc01", "op save",
				"set ierp_proxy_user 502", "op save", "close",
				"open isc_database_link_self number=self dum_link=1008", "set number S-1", "op save", "dump", "op test", "close",
				"open isc_database_link_self number=self dum_link=1008", "set number S-2", "op save", "close",
				"open isc_database_link_self number=self dum_link=1008 source_app=dev", "set number S-3", "op save", "close",
				"open isc_database_link_udf number=udf dum_link=1007", "set attr7 jdbc:postgresql://127.0.0.1:5432/test", "set attr8 org.postgresql.Driver", "op save",
				"close", "open isc_database_link_common number=demo_api dum_link=2001", "set config_token " + "x".repeat(2000), "op save");
		assertTrue(out.contains("error: 请选择当前账套回调代理用户。"), out::toString);
		assertTrue(out.contains("error: 代理用户无用户名，请重新选择。"), out::toString);
		// A saved self link takes account=1 and tenant=local without these being set.
		assertTrue(out.stream().anyMatch(l -> l.startsWith("model: {") && l.contains("number=S-1") && l.contains("account=1") && l.contains("tenant=local")), out::toString);
		assertTrue(out.contains("success: Connection test succeeded: S-1"), out::toString);
		assertTrue(out.contains("tip: 已存在当前账套的连接配置，请复用该连接配置。"), out::toString);
		assertTrue(out.contains("tip: 请使用PostgreSQL（新版）连接类型登记PG数据库连接。"), out::toString);
		// The token alone is 2000 characters, so the total of 2027 is over the 2000 limit.
		assertTrue(out.stream().anyMatch(l -> l.startsWith("message: 自定义鉴权参数的长度总和不能超过2000，当前2027。")), out::toString);
		// Five cancelled saves and two successful ones (S-1 and S-3) match the sequence above.
		assertEquals(5, out.stream().filter("op save: cancelled"::equals).count(), out::toString);
		assertEquals(2, out.stream().filter(l -> l.startsWith("op save: ok")).count(), out::toString);
	}

	@Test
	void typeProtocolAndAddressSetTheirDefaults() {
		// One new link changes type several times, with a dump after each change, so models.get(i)
		// is the i-th dump.
		List<String> out = run("list isc_database_link", "op new", "set database_type oracle", "dump", "set database_type eas", "dump",
				"set database_type FTP", "dump", "set server_port 443", "dump", "set database_type self", "set http_protocal http", "dump");
		List<String> models = out.stream().filter(l -> l.startsWith("model: ")).toList();
		// oracle sets port 1521 and service orcl. Switching to eas sets 6888 and user db_proxy and
		// drops oracle_service.
		assertTrue(models.get(0).contains("server_port=1521") && models.get(0).contains("oracle_service=orcl"), models::toString);
		assertTrue(models.get(1).contains("server_port=6888") && models.get(1).contains("user=db_proxy") && !models.get(1).contains("oracle_service"), models::toString);
		// FTP sets port 21, passive mode in attr9 and UTF-8. Setting port 443 afterwards switches
		// the protocol to https.
		assertTrue(models.get(2).contains("server_port=21") && models.get(2).contains("attr9=Passive") && models.get(2).contains("charset=UTF-8"), models::toString);
		assertTrue(models.get(3).contains("http_protocal=https"), models::toString);
		// self with http gives port 80 and no user, and choosing http also shows the insecure
		// protocol warning.
		assertTrue(models.get(4).contains("server_port=80") && !models.get(4).contains("user="), models::toString);
		assertTrue(out.contains("message: http是不安全协议，使用该协议在网络上传输数据时可能发生信息泄露，请慎重评估相关风险。"), out::toString);
	}
}
