// Not a replacement itself: the HTTP server (JDK com.sun.net.httpserver) that each replacement of an outside HTTP
// server (replacement.<name>) runs on a loopback port. Its answers go out at once (TCP no-delay), as the clients wait
// for each; the JDK reads that setting once, when the first such server of the process starts.
package replacement;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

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
}
