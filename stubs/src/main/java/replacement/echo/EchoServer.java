// Replacement for the outside HTTP APIs that WebAPIs and the API test bench call, which cannot be had here: a small
// HTTP server (JDK com.sun.net.httpserver) on a loopback port that answers every request with what it got, as JSON:
//   {"method", "path", "query": {name: value}, "headers": {name: value}, "body": text, "json": the body read as JSON}
// with a session cookie (echo=N, N counting the requests).
// Start: java replacement.echo.EchoServer [PORT]   (18080 when none is given; 0: a free one)
package replacement.echo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import replacement.Loopback;

public final class EchoServer {
	private final HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();

	private EchoServer(int port) throws IOException {
		server = Loopback.serve(port, this::handle);
	}

	/** Starts the server on the loopback port (0: a free one). */
	public static EchoServer start(int port) throws IOException {
		return new EchoServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		EchoServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("echo replacement on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange x) throws IOException {
		JSONObject out = new JSONObject(true);
		out.put("method", x.getRequestMethod());
		out.put("path", x.getRequestURI().getPath());
		Map<String, Object> query = new TreeMap<>();
		String raw = x.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.merge(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8), (a, b) -> a + "," + b);
		}
		out.put("query", query);
		Map<String, Object> headers = new TreeMap<>();
		x.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(", ", v)));
		out.put("headers", headers);
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		out.put("body", body);
		if (body.trim().startsWith("{") || body.trim().startsWith("[")) {
			try {
				out.put("json", JSON.parse(body));
			} catch (RuntimeException e) {
				// not JSON: the text alone
			}
		}
		byte[] answer = out.toJSONString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		x.getResponseHeaders().add("Set-Cookie", "echo=" + requests.incrementAndGet() + "; Path=/");
		x.sendResponseHeaders(200, answer.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(answer);
		}
	}
}
