// Not a replacement itself: the HTTP server (JDK com.sun.net.httpserver) that each replacement of an outside HTTP
// server (replacement.<name>) runs on a loopback port, with what their request handlers share: the query's
// parameters and the refusal of a request. Its answers go out at once (TCP no-delay), as the clients wait for each;
// the JDK reads that setting once, when the first such server of the process starts.
package replacement;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class Loopback {
	private Loopback() {
	}

	/** Starts a server on the loopback port (0: a free one) whose requests all go to the handler. */
	public static HttpServer serve(int port, HttpHandler handler) throws IOException {
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	/** The parameters of a raw query string, decoded (the last one of a name wins). */
	public static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			String[] p = kv.split("=", 2);
			q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	/** A request the server refuses: the HTTP status and the message it answers with. */
	public static final class Refused extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final int status;

		public Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
