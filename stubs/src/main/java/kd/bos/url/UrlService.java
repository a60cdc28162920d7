// Stand-in for the host (kd.bos): the environment's address (setting domain.url).
package kd.bos.url;

import kd.bos.host.Host;

public class UrlService {
	public static String getDomainContextUrl() {
		return Host.setting("domain.url", "http://127.0.0.1:8080/ierp");
	}
}
