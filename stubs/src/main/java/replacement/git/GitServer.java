// Replacement for the Git server (GitLab) that keeps the resource backups, which cannot be had here: a small HTTP server
// (JDK com.sun.net.httpserver) on a loopback port answering the REST API v4 requests of the project's GitlabNetUtil from
// repositories it keeps in memory (files, commits, branches). Under /api/v4/projects/:id (the id or the encoded path):
//   GET  (nothing more)                   the project
//   GET  /repository/branches             its branches, the default one marked
//   GET  /repository/tree?path&ref        the items of the folder, folders first
//   HEAD /repository/files/:path?ref      the file's X-Gitlab-* headers (blob id, size, last commit that changed it, ...)
//   GET  /repository/files/:path/raw?ref  the file's content
//   POST | PUT /repository/files/:path {branch, content, commit_message}   a commit that creates | updates the file
//   GET  /repository/commits?ref_name&path   the commits of the ref that changed the path, the newest first
//   GET  /repository/commits/:sha         a commit
// A ref is a branch or a commit id (or its start). Lists are paged as that server does: page, per_page (20, at most
// 100), headers X-Total, X-Total-Pages, X-Page, X-Per-Page, X-Next-Page, X-Prev-Page. A request without a known token
// (header PRIVATE-TOKEN) is refused (401); errors are {"message": ...}.
// Data file: {"users": [{"token", "name"}], "projects": [{"id", "name", "path_with_namespace", "default_branch",
// "branches": [...], "files": {path: content}}]}: a project starts with one commit of its files on every branch.
// Start: java replacement.git.GitServer DATA.json [PORT]
package replacement.git;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import replacement.Loopback;
import replacement.Loopback.Refused;

/**
 * Serves GitLab-style REST v4 requests from in-memory repositories: handle checks the token and
 * finds the project by id or path, answer dispatches on the rest of the path, and page cuts lists
 * into pages. Each repository keeps commits as whole-file snapshots linked by parent id, and
 * branches as names pointing at commit ids; handle is synchronized, so one request is served at a
 * time.
 */
public final class GitServer {
	private static final Pattern PROJECT = Pattern.compile("/api/v4/projects/([^/]+)(/.*)?");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");
	private final Map<String, String> users = new HashMap<>();
	private final List<Repo> repos = new ArrayList<>();
	private final HttpServer server;

	private record Commit(String id, String parent, String message, String author, String createdAt, Map<String, String> files) {
	}

	private static final class Repo {
		final JSONObject project;
		final Map<String, Commit> commits = new LinkedHashMap<>();
		final Map<String, String> branches = new TreeMap<>();

		Repo(JSONObject project) {
			this.project = project;
		}

		Commit resolve(String ref) {
			String id = ref == null || ref.isEmpty() ? null : branches.getOrDefault(ref, ref);
			return commits.values().stream().filter(c -> id != null && c.id.startsWith(id)).findFirst().orElse(null);
		}

		Commit commit(Commit parent, Map<String, String> files, String message, String author) {
			String at = OffsetDateTime.now().format(TIME);
			// Commit ids are SHA-1 hashes of a text made up here, not of git's commit object, so
			// they differ from the ids real git would give the same content.
			String id = sha1("commit " + commits.size() + (parent == null ? "" : parent.id) + author + at + message + files);
			Commit c = new Commit(id, parent == null ? null : parent.id, message, author, at, files);
			commits.put(id, c);
			return c;
		}
	}

	private GitServer(int port, JSONObject data) throws IOException {
		for (Object u : data.getJSONArray("users")) {
			users.put(((JSONObject) u).getString("token"), ((JSONObject) u).getString("name"));
		}
		for (Object p : data.getJSONArray("projects")) {
			Repo repo = new Repo((JSONObject) p);
			Map<String, String> files = new TreeMap<>();
			repo.project.getJSONObject("files").forEach((k, v) -> files.put(k, v.toString()));
			Commit first = repo.commit(null, files, "Initial commit", "Administrator");
			for (Object b : repo.project.getJSONArray("branches")) {
				repo.branches.put(b.toString(), first.id);
			}
			repos.add(repo);
		}
		server = Loopback.serve(port, this::handle);
	}

	/** Starts the server on the loopback port (0: a free one). */
	public static GitServer start(int port, JSONObject data) throws IOException {
		return new GitServer(port, data);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		GitServer s = start(args.length > 1 ? Integer.parseInt(args[1]) : 0, JSON.parseObject(Files.readString(Path.of(args[0]))));
		System.out.println("git replacement on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = "POST".equals(ex.getRequestMethod()) ? 201 : 200;
		Object answer;
		try {
			Map<String, String> q = Loopback.query(ex.getRequestURI().getRawQuery());
			// Every request needs a known token here, unlike GitLab, which also lets public
			// projects be read without one.
			if (!users.containsKey(Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("PRIVATE-TOKEN"), ""))) {
				throw new Refused(401, "401 Unauthorized");
			}
			Matcher m = PROJECT.matcher(ex.getRequestURI().getRawPath());
			String id = m.matches() ? decode(m.group(1)) : null;
			Repo repo = null;
			for (Repo r : repos) {
				repo = id != null && (id.equals(r.project.getString("id")) || id.equals(r.project.getString("path_with_namespace"))) ? r : repo;
			}
			if (repo == null) {
				throw new Refused(404, "404 Project Not Found");
			}
			answer = answer(ex, repo, m.group(2) == null ? "" : m.group(2), q);
		} catch (Refused e) {
			status = e.status;
			answer = Map.of("message", e.getMessage());
		}
		byte[] bytes = (answer instanceof String ? (String) answer : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain; charset=utf-8" : "application/json");
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(head ? new byte[0] : bytes);
		}
	}

	private Object answer(HttpExchange ex, Repo repo, String api, Map<String, String> q) {
		String method = ex.getRequestMethod();
		String defaultBranch = repo.project.getString("default_branch");
		if (api.isEmpty()) {
			Map<String, Object> p = new LinkedHashMap<>();
			for (String k : List.of("id", "name", "path_with_namespace", "default_branch")) {
				p.put(k, repo.project.get(k));
			}
			return p;
		}
		if ("/repository/branches".equals(api)) {
			List<Object> branches = new ArrayList<>();
			repo.branches.forEach((name, head) -> branches.add(Map.of("name", name, "default", name.equals(defaultBranch), "protected", false, "commit", json(repo.commits.get(head)))));
			return page(ex, q, branches);
		}
		if ("/repository/tree".equals(api)) {
			Commit c = repo.resolve(q.getOrDefault("ref", defaultBranch));
			String dir = q.getOrDefault("path", "").replaceAll("^/+|/+$", "");
			String prefix = dir.isEmpty() ? "" : dir + "/";
			Map<String, Object> trees = new TreeMap<>();
			Map<String, Object> blobs = new TreeMap<>();
			for (String path : c == null ? List.<String>of() : c.files.keySet()) {
				String rest = path.startsWith(prefix) ? path.substring(prefix.length()) : null;
				if (rest != null && rest.contains("/")) {
					String name = rest.substring(0, rest.indexOf('/'));
					// Tree ids are hashes of the listing's map text, not the git tree object ids
					// that GitLab returns.
					trees.computeIfAbsent(name, n -> Map.of("id", sha1(under(c, prefix + n).toString()), "name", n, "type", "tree", "path", prefix + n, "mode", "040000"));
				} else if (rest != null) {
					blobs.put(rest, Map.of("id", blobId(c.files.get(path)), "name", rest, "type", "blob", "path", path, "mode", "100644"));
				}
			}
			if (c == null || !dir.isEmpty() && trees.isEmpty() && blobs.isEmpty()) {
				throw new Refused(404, "404 Tree Not Found");
			}
			List<Object> items = new ArrayList<>(trees.values());
			items.addAll(blobs.values());
			return page(ex, q, items);
		}
		if ("/repository/commits".equals(api)) {
			String path = q.get("path") == null ? "" : q.get("path").replaceAll("/+$", "");
			List<Object> found = new ArrayList<>();
			for (Commit c = repo.resolve(q.getOrDefault("ref_name", defaultBranch)); c != null; c = repo.commits.get(c.parent)) {
				Commit parent = repo.commits.get(c.parent);
				if (path.isEmpty() || !under(c, path).equals(parent == null ? Map.of() : under(parent, path))) {
					found.add(json(c));
				}
			}
			return page(ex, q, found);
		}
		if (api.startsWith("/repository/commits/")) {
			Commit c = repo.resolve(decode(api.substring(20)));
			if (c == null) {
				throw new Refused(404, "404 Commit Not Found");
			}
			return json(c);
		}
		if (!api.startsWith("/repository/files/")) {
			throw new Refused(404, "404 Not Found");
		}
		boolean raw = api.endsWith("/raw");
		String path = decode(api.substring(18, api.length() - (raw ? 4 : 0)));
		if ("POST".equals(method) || "PUT".equals(method)) {
			// The encoding field is ignored and content is stored as sent, while GitLab decodes
			// the content when encoding is base64.
			JSONObject body = JSON.parseObject(new String(readBody(ex), StandardCharsets.UTF_8));
			Commit head = repo.resolve(body.getString("branch"));
			if (body.getString("branch") == null || body.getString("commit_message") == null) {
				throw new Refused(400, body.getString("branch") == null ? "branch is missing" : "commit_message is missing");
			} else if (head == null || !repo.branches.containsKey(body.getString("branch"))) {
				throw new Refused(400, "You can only create or edit files when you are on a branch");
			} else if ("POST".equals(method) == head.files.containsKey(path)) {
				throw new Refused(400, "POST".equals(method) ? "A file with this name already exists" : "A file with this name doesn't exist");
			}
			Map<String, String> files = new TreeMap<>(head.files);
			// A missing content becomes an empty file here, whereas GitLab refuses the request
			// because content is required.
			files.put(path, Objects.requireNonNullElse(body.getString("content"), ""));
			Commit c = repo.commit(head, files, body.getString("commit_message"), users.get(ex.getRequestHeaders().getFirst("PRIVATE-TOKEN")));
			repo.branches.put(body.getString("branch"), c.id);
			return Map.of("file_path", path, "branch", body.getString("branch"));
		}
		Commit c = q.get("ref") == null ? null : repo.resolve(q.get("ref"));
		String content = c == null ? null : c.files.get(path);
		if (content == null) {
			throw new Refused(404, "404 File Not Found");
		}
		if (raw) {
			return content;
		}
		Commit last = c;
		while (last.parent != null && content.equals(repo.commits.get(last.parent).files.get(path))) {
			last = repo.commits.get(last.parent);
		}
		Headers h = ex.getResponseHeaders();
		h.set("X-Gitlab-File-Name", path.substring(path.lastIndexOf('/') + 1));
		h.set("X-Gitlab-File-Path", path);
		h.set("X-Gitlab-Size", String.valueOf(content.getBytes(StandardCharsets.UTF_8).length));
		h.set("X-Gitlab-Encoding", "base64");
		h.set("X-Gitlab-Ref", q.get("ref"));
		h.set("X-Gitlab-Blob-Id", blobId(content));
		h.set("X-Gitlab-Commit-Id", c.id);
		h.set("X-Gitlab-Last-Commit-Id", last.id);
		// Only file_path comes back in the body, unlike GitLab, whose answer also carries the
		// base64 content, size, and blob and commit ids.
		return Map.of("file_path", path);
	}

	private static byte[] readBody(HttpExchange ex) {
		try {
			return ex.getRequestBody().readAllBytes();
		} catch (IOException e) {
			throw new Refused(400, e.getMessage());
		}
	}

	/** The files at or under the path. */
	private static Map<String, String> under(Commit c, String path) {
		Map<String, String> files = new TreeMap<>();
		c.files.forEach((k, v) -> {
			if (path.isEmpty() || k.equals(path) || k.startsWith(path + "/")) {
				files.put(k, v);
			}
		});
		return files;
	}

	private static Map<String, Object> json(Commit c) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", c.id);
		m.put("short_id", c.id.substring(0, 8));
		m.put("title", c.message.split("\n", 2)[0]);
		m.put("message", c.message);
		m.put("author_name", c.author);
		m.put("committer_name", c.author);
		m.put("authored_date", c.createdAt);
		m.put("committed_date", c.createdAt);
		m.put("created_at", c.createdAt);
		m.put("parent_ids", c.parent == null ? List.of() : List.of(c.parent));
		return m;
	}

	/** The page of the items that the request asks for; the paging headers. */
	private static List<Object> page(HttpExchange ex, Map<String, String> q, List<Object> items) {
		int per = Math.min(100, Math.max(1, Integer.parseInt(q.getOrDefault("per_page", "20"))));
		int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
		int pages = Math.max(1, (items.size() + per - 1) / per);
		Headers h = ex.getResponseHeaders();
		h.set("X-Total", String.valueOf(items.size()));
		h.set("X-Total-Pages", String.valueOf(pages));
		h.set("X-Per-Page", String.valueOf(per));
		h.set("X-Page", String.valueOf(page));
		h.set("X-Next-Page", page < pages ? String.valueOf(page + 1) : "");
		h.set("X-Prev-Page", page > 1 ? String.valueOf(page - 1) : "");
		return items.subList(Math.min((page - 1) * per, items.size()), Math.min(page * per, items.size()));
	}

	/** The id git gives the content as a blob. */
	private static String blobId(String content) {
		return sha1("blob " + content.getBytes(StandardCharsets.UTF_8).length + "\0" + content);
	}

	private static String sha1(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
