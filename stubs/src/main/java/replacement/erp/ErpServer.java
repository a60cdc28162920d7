// Replacement for the ERP servers that the connection types eas, k3cloud and ierp/ierpapi reach, which cannot be had
// here: a small HTTP server (JDK com.sun.net.httpserver) per kind on a loopback port. It answers the requests of the
// project's eas.Util, K3CloudUtil, IerpUtil and their connection factories from the data it holds (JSON):
//   eas:     GET /isc/datacenters, POST /isc/login, GET /isc/buildinfo, POST /isc/callbacktest (it calls the url back)
//     data {"datacenters": {"DC": {"users": {"USER": "PASSWORD"}}}, "build": "TEXT"}
//   k3cloud: GET /WEB_APP/datacenters, POST /WEB_APP/login (a session cookie)
//     data {"web_app": "WEB_APP", "datacenters": {"DC": {"users": {...}}}}
//   ierp:    POST /openapi/token (an open app, an account of a tenant, a user; the password when one is given)
//     data {"apps": {"APPID": "SECRET"}, "accounts": {"ACCOUNT": {"tenant": "TENANT", "users": {...}}}}
// Start: java replacement.erp.ErpServer DATA.json KIND=PORT ...   (DATA.json: {"eas": {...}, "k3cloud": {...}, "ierp": {...}})
package replacement.erp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import replacement.Loopback;
import replacement.Loopback.Refused;

public final class ErpServer {
	private final String kind;
	private final JSONObject data;
	private final HttpServer server;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	private ErpServer(String kind, int port, JSONObject data) throws IOException {
		this.kind = kind;
		this.data = data;
		server = Loopback.serve(port, this::handle);
	}

	/** Starts a server of the kind (eas, k3cloud, ierp) on the loopback port (0: a free one). */
	public static ErpServer start(String kind, int port, JSONObject data) throws IOException {
		return new ErpServer(kind, port, data);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		JSONObject all = JSON.parseObject(Files.readString(Path.of(args[0])));
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split("=");
			ErpServer s = start(kv[0], Integer.parseInt(kv[1]), all.getJSONObject(kv[0]));
			System.out.println(kv[0] + " replacement on 127.0.0.1:" + s.getPort());
		}
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object answer;
		try {
			JSONObject body = "POST".equals(ex.getRequestMethod()) ? JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
			answer = answer(ex, ex.getRequestURI().getPath(), body);
		} catch (Refused e) {
			status = e.status;
			answer = Map.of("error", e.getMessage());
		}
		byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object answer(HttpExchange ex, String path, JSONObject body) {
		String app = "k3cloud".equals(kind) ? "/" + data.getString("web_app") : "/isc";
		if ("ierp".equals(kind) && "/openapi/token".equals(path)) {
			return token(body);
		} else if (!"ierp".equals(kind) && (app + "/datacenters").equals(path)) {
			return new TreeSet<>(data.getJSONObject("datacenters").keySet());
		} else if (!"ierp".equals(kind) && (app + "/login").equals(path)) {
			JSONObject dc = data.getJSONObject("datacenters").getJSONObject(body.getString("datacenter"));
			if (dc == null) {
				throw new Refused(401, "no data centre " + body.getString("datacenter"));
			}
			String session = login(dc.getJSONObject("users"), body);
			ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; HttpOnly");
			return Map.of("session", session);
		} else if ("eas".equals(kind) && path.startsWith("/isc/")) {
			if (!sessions.contains(String.valueOf(ex.getRequestHeaders().getFirst("X-Session")))) {
				throw new Refused(401, "not logged in");
			}
			if ("/isc/buildinfo".equals(path)) {
				return Map.of("build", data.getString("build"));
			} else if ("/isc/callbacktest".equals(path)) {
				return callback(body);
			}
		}
		throw new Refused(404, "no such service " + path);
	}

	private String login(JSONObject users, JSONObject body) {
		String password = users == null ? null : users.getString(body.getString("user"));
		if (password == null || !password.equals(body.getString("password"))) {
			throw new Refused(401, "wrong user name or password");
		}
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		return session;
	}

	private Object token(JSONObject body) {
		String secret = data.getJSONObject("apps").getString(body.getString("appid"));
		if (secret == null || !secret.equals(body.getString("appsecret"))) {
			throw new Refused(401, "invalid app " + body.getString("appid"));
		}
		JSONObject account = data.getJSONObject("accounts").getJSONObject(body.getString("account"));
		if (account == null || !Objects.equals(account.getString("tenant"), body.getString("tenant"))) {
			throw new Refused(401, "no account " + body.getString("account") + " in tenant " + body.getString("tenant"));
		}
		String password = account.getJSONObject("users").getString(body.getString("user"));
		String given = body.getString("password");
		if (password == null || given != null && !given.isEmpty() && !password.equals(given)) {
			throw new Refused(401, "wrong user name or password");
		}
		return Map.of("token", UUID.randomUUID().toString());
	}

	/** Calls the url back with the access key, as the server does after a deployment. */
	private Object callback(JSONObject body) {
		try {
			HttpURLConnection cn = (HttpURLConnection) URI.create(body.getString("url")).toURL().openConnection();
			cn.setConnectTimeout(5000);
			cn.setReadTimeout(5000);
			cn.setRequestProperty("X-Access-Key", body.getString("accessKey"));
			int code = cn.getResponseCode();
			cn.disconnect();
			return Map.of("status", code);
		} catch (IOException e) {
			throw new Refused(502, "callback to " + body.getString("url") + " failed: " + e);
		}
	}
}
