// Replacement for the integration cloud (the vendor's solution market), which cannot be had here: a small HTTP
// server (JDK com.sun.net.httpserver) on a loopback port answering the kapi requests of the project's
// PublicResourceUtil and SolutionSyncCloudUtil from the solutions of its data file, a JSON object
// {"solutions": [{"id", "number", "name", "version", "status" (Z: withdrawn), ..., "main_resources": [...],
// "ref_resources": [...], "likes": [{"id": USER, "name": NAME}]}]}. Under kapi/v2/kdec/iscb/isc_solution_center/:
//   GET query_solution_by_id?id=   the solution's id, number, name, version and status (none: an empty list)
//   GET load_solution?id=          the solution as it holds it, without its likes (none: an empty list)
//   GET check_solution?id=, enjoy_count?id=, user_enjoy?id=&user=   whether offered, its likes, the user's like
//   POST solution_enjoy {id, enjoy, enjoyId, enjoyName}            likes or unlikes; the new count
// The smart robots of its data file ("robots": [{"id", "number", "name", ..., "var_configs": [...]}]) under
// kapi/v2/kdec/kdec_eip_resource/kdec_smart_robot_cloud/:
//   GET KD_ISC_GET_CLOUD           the robots' id, name, number, cosmicversion, suggest_model, version, scene, label, modifytime
//   GET KD_ISC_GET_CLOUD_BYID?id=  the robot in full (none: an empty list)
// An answer is {"data": ...}; a refusal a 4xx status with {"error": ...}. Likes are kept while it runs.
// Start: java replacement.cloud.CloudServer DATA.json [PORT]
package replacement.cloud;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import replacement.Loopback;
import replacement.Loopback.Refused;

public final class CloudServer {
	private static final String SOLUTIONS = "/kapi/v2/kdec/iscb/isc_solution_center/";
	private static final String ROBOTS = "/kapi/v2/kdec/kdec_eip_resource/kdec_smart_robot_cloud/";
	private final JSONObject data;
	private final Map<Long, Map<String, Object>> likes = new HashMap<>();
	private final HttpServer server;

	private CloudServer(int port, JSONObject data) throws IOException {
		this.data = data;
		for (Object s : data.getJSONArray("solutions")) {
			Map<String, Object> users = new LinkedHashMap<>();
			for (Object like : ((JSONObject) s).getJSONArray("likes") == null ? List.of() : ((JSONObject) s).getJSONArray("likes")) {
				users.put(((JSONObject) like).getString("id"), ((JSONObject) like).getString("name"));
			}
			likes.put(((JSONObject) s).getLong("id"), users);
		}
		server = Loopback.serve(port, this::handle);
	}

	/** Starts the server on the loopback port (0: a free one). */
	public static CloudServer start(int port, JSONObject data) throws IOException {
		return new CloudServer(port, data);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		CloudServer s = start(args.length > 1 ? Integer.parseInt(args[1]) : 0, JSON.parseObject(Files.readString(Path.of(args[0]))));
		System.out.println("cloud replacement on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object answer;
		try {
			Map<String, String> q = Loopback.query(ex.getRequestURI().getRawQuery());
			JSONObject body = "POST".equals(ex.getRequestMethod()) ? JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
			String path = ex.getRequestURI().getPath();
			if (path.startsWith(ROBOTS)) {
				answer = Map.of("data", robots(path.substring(ROBOTS.length()), q.get("id")));
			} else if (!path.startsWith(SOLUTIONS)) {
				throw new Refused(404, "no such service " + path);
			} else {
				answer = Map.of("data", solutions(path.substring(SOLUTIONS.length()), body == null ? q.get("id") : body.getString("id"), q, body));
			}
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

	private Object solutions(String api, String id, Map<String, String> q, JSONObject body) {
		JSONObject s = null;
		for (Object o : data.getJSONArray("solutions")) {
			s = ((JSONObject) o).getString("id").equals(id) ? (JSONObject) o : s;
		}
		if ("query_solution_by_id".equals(api) || "load_solution".equals(api)) {
			if (s == null) {
				return List.of();
			}
			JSONObject answer = new JSONObject(new LinkedHashMap<>());
			for (String k : "query_solution_by_id".equals(api) ? List.of("id", "number", "name", "version", "status") : s.keySet()) {
				answer.put(k, s.get(k));
			}
			answer.remove("likes");
			return List.of(answer);
		}
		if (s == null) {
			throw new Refused(404, "解决方案在云端不存在：" + id);
		}
		if ("Z".equals(s.getString("status"))) {
			throw new Refused(410, "解决方案在云端已下架：" + s.getString("number"));
		}
		Map<String, Object> users = likes.get(s.getLong("id"));
		switch (api) {
		case "check_solution":
			return true;
		case "enjoy_count":
			return users.size();
		case "user_enjoy":
			return users.containsKey(q.get("user"));
		case "solution_enjoy":
			if (body.getBooleanValue("enjoy")) {
				users.put(body.getString("enjoyId"), body.getString("enjoyName"));
			} else {
				users.remove(body.getString("enjoyId"));
			}
			return users.size();
		default:
			throw new Refused(404, "no such service " + api);
		}
	}

	private Object robots(String api, String id) {
		if (!"KD_ISC_GET_CLOUD".equals(api) && !"KD_ISC_GET_CLOUD_BYID".equals(api)) {
			throw new Refused(404, "no such service " + api);
		}
		List<Object> answer = new ArrayList<>();
		for (Object o : data.getJSONArray("robots")) {
			JSONObject r = (JSONObject) o;
			if ("KD_ISC_GET_CLOUD".equals(api)) {
				JSONObject summary = new JSONObject(new LinkedHashMap<>());
				for (String k : List.of("id", "name", "number", "cosmicversion", "suggest_model", "version", "scene", "label", "modifytime")) {
					summary.put(k, r.get(k));
				}
				answer.add(summary);
			} else if (r.getString("id").equals(id)) {
				answer.add(r);
			}
		}
		return answer;
	}
}
