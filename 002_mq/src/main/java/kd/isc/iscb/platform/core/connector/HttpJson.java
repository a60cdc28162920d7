package kd.isc.iscb.platform.core.connector;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;

/**
 * 与 ERP 类连接（eas、k3cloud、ierp）的服务器之间的 HTTP 请求，报文为 JSON。
 */
public class HttpJson {
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	/** The server's root: protocol://ip:port (http when no protocol is given). */
	public static String url(String protocol, String ip, Object port) {
		return (protocol == null || protocol.isEmpty() ? "http" : protocol) + "://" + ip + ":" + port;
	}

	/** GETs (body null) or POSTs the body as JSON; a status other than 2xx throws with the server's error. */
	public static HttpResponse<String> send(String url, Object body, String... headers) {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30));
		if (headers.length > 0) {
			b.headers(headers);
		}
		if (body != null) {
			b.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(Json.toString(body)));
		}
		HttpResponse<String> r;
		try {
			r = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			throw new IllegalStateException(url + ": " + e);
		}
		if (r.statusCode() / 100 != 2) {
			Object error = r.body().startsWith("{") ? ((Map<?, ?>) Json.toObject(r.body())).get("error") : r.body();
			throw new IllegalStateException(url + ": HTTP " + r.statusCode() + " " + error);
		}
		return r;
	}

	/** The answer's JSON (a Map or a List). */
	public static Object call(String url, Object body, String... headers) {
		return Json.toObject(send(url, body, headers).body());
	}
}
