/*
 * Backs up resources as files in a GitLab project through its REST API. send builds every request
 * from a GitlabParam, adds the token header and turns non-2xx answers into IscBizException. all
 * and queryRepositoryTree follow the X-Next-Page header across pages. Methods without a
 * GitlabParam read the single settings record through config on each call, and resource files sit
 * at tenant/account/entity/pk.dts.
 */
package kd.isc.iscb.platform.core.resource.backup;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 资源备份所用的 Git 服务器（GitLab REST API v4，令牌放在请求头 PRIVATE-TOKEN）。不带连接参数的方法用唯一的设置记录
 * isc_res_backup_git_cfg（地址、项目、私有令牌、分支）。资源存为 租户/数据中心/实体/主键.dts；列表按服务器的分页
 * （page、per_page 至多 100，X-Total、X-Next-Page）取。
 */
public class GitlabNetUtil {
	/**
	 * The largest per_page value asked of the server.
	 */
	private static final int MAX_PER_PAGE = 100;
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	/** The connection of the settings record. */
	static GitlabParam config() {
		// An empty filter set loads the one settings record; if none is saved, the caller is told
		// to configure the server.
		DynamicObject cfg = BusinessDataServiceHelper.loadSingle("isc_res_backup_git_cfg", new QFilter[0]);
		if (cfg == null) {
			throw new IscBizException(ResManager.loadKDString("请先配置 Git 服务器。", "GitlabNetUtil_0", "isc-iscb-platform-core"));
		}
		return new GitlabParam(cfg.getString("domain"), cfg.getString("project_id"), cfg.getString("private_token"), cfg.getString("branch"));
	}

	/** The folder of this data centre: tenant/account/. */
	public static String createDataCenterCatalogPath() {
		RequestContext rc = RequestContext.get();
		return rc.getTenantId() + "/" + rc.getAccountId() + "/";
	}

	public static String createResourceCatalogPath(String entity) {
		return createDataCenterCatalogPath() + entity;
	}

	public static String createResourceFilePath(String entity, String pk) {
		return createResourceCatalogPath(entity) + "/" + pk + ".dts";
	}

	/** A page of the folder's items ({name, path, type: tree|blob}) as "data", their count as "total". */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> queryRepositoryTree(String path, int page, int perPage) {
		GitlabParam p = config();
		// The server pages by per, which is perPage capped at 100, while the caller pages by
		// perPage; perPage must be at least 1 because per divides the offset.
		int per = Math.min(perPage, MAX_PER_PAGE);
		long first = (long) (page - 1) * perPage;
		// first is the caller's offset and skip is its place within server page next. E.g. page 2
		// with perPage 150 gives per 100, first 150, server page 2 and skip 50. Items 150-299 are
		// then the last 50 of page 2 followed by page 3.
		int skip = (int) (first % per);
		List<Object> data = new ArrayList<>();
		String total = null;
		String next = String.valueOf(first / per + 1);
		// Stops once perPage items are gathered or the server names no next page.
		while (next != null && !next.isEmpty() && data.size() < perPage) {
			HttpResponse<String> r = send(p, "GET", "/repository/tree?path=" + enc(path.replaceAll("/+$", "")) + "&ref=" + enc(p.getBranch()) + "&page=" + next + "&per_page=" + per, null, false);
			List<Object> items = (List<Object>) Json.toObject(r.body());
			for (int i = skip; i < items.size() && data.size() < perPage; i++) {
				data.add(items.get(i));
			}
			// Only the first server page is offset.
			skip = 0;
			// X-Total keeps its last value when a response lacks the header.
			total = r.headers().firstValue("X-Total").orElse(total);
			next = r.headers().firstValue("X-Next-Page").orElse(null);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("data", data);
		result.put("total", D.i(total));
		return result;
	}

	/** The file's X-Gitlab-* headers on the branch, keyed in camel case (lastCommitId, blobId, …). */
	public static Map<String, String> queryFileHead(String fullpath) {
		GitlabParam p = config();
		HttpResponse<String> r = send(p, "HEAD", filePath(fullpath, "", p.getBranch()), null, false);
		Map<String, String> head = new HashMap<>();
		r.headers().map().forEach((k, v) -> {
			if (k.toLowerCase().startsWith("x-gitlab-")) {
				// 9 is the length of "x-gitlab-"; e.g. X-Gitlab-Last-Commit-Id becomes
				// lastCommitId, and only the header's first value is kept.
				String[] words = k.substring(9).toLowerCase().split("-");
				StringBuilder key = new StringBuilder(words[0]);
				for (int i = 1; i < words.length; i++) {
					key.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));
				}
				head.put(key.toString(), v.get(0));
			}
		});
		return head;
	}

	/**
	 * The commit, as the JSON object the server returns.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> querySingleCommit(String commitId) {
		return (Map<String, Object>) Json.toObject(send(config(), "GET", "/repository/commits/" + enc(commitId), null, false).body());
	}

	/** The commits of the branch that changed the file, the newest first. */
	public static List<Map<String, String>> queryFileCommits(String fullpath) {
		GitlabParam p = config();
		List<Map<String, String>> commits = new ArrayList<>();
		for (Object c : all(p, "/repository/commits?ref_name=" + enc(p.getBranch()) + "&path=" + enc(fullpath))) {
			Map<String, String> m = new LinkedHashMap<>();
			((Map<?, ?>) c).forEach((k, v) -> m.put(D.s(k), v == null ? null : v.toString()));
			commits.add(m);
		}
		return commits;
	}

	/** Whether the branch holds the resource's file. */
	public static boolean exists(String entity, String pk) {
		return exists(config(), createResourceFilePath(entity, pk));
	}

	/** The resource's file as of the commit (null: the branch's head). */
	public static String queryFileContent(String entity, String pk, String commitId) {
		GitlabParam p = config();
		// The /raw suffix returns the file body itself rather than its metadata.
		return send(p, "GET", filePath(createResourceFilePath(entity, pk), "/raw", commitId == null ? p.getBranch() : commitId), null, false).body();
	}

	/** Commits the content as the file on the connection's branch: creates it, or updates it when there. */
	public static void postFile(String fullpath, String content, GitlabParam p, String commitMessage) {
		// A HEAD request first decides between PUT, which updates, and POST, which creates. No ref
		// goes in the URL because the branch is sent in the body.
		boolean there = exists(p, fullpath);
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("branch", p.getBranch());
		body.put("content", content);
		body.put("commit_message", commitMessage);
		send(p, there ? "PUT" : "POST", filePath(fullpath, "", null), body, false);
	}

	public static List<Branch> queryProjectBranches(GitlabParam p) {
		List<Branch> branches = new ArrayList<>();
		// The api ends with "?", so all appends its paging parameters without a leading "&".
		for (Object b : all(p, "/repository/branches?")) {
			branches.add(new Branch(D.s(((Map<?, ?>) b).get("name")), D.x(((Map<?, ?>) b).get("default"))));
		}
		return branches;
	}

	public static Project querySingleProject(GitlabParam p) {
		// An empty api addresses the project itself; only its name is kept.
		return new Project(D.s(((Map<?, ?>) Json.toObject(send(p, "GET", "", null, false).body())).get("name")));
	}

	/** Whether the connection's branch holds the file. */
	private static boolean exists(GitlabParam p, String fullpath) {
		// With missingOk, a 404 comes back as a response meaning absent, a 2xx means present, and
		// any other status still throws in send.
		return send(p, "HEAD", filePath(fullpath, "", p.getBranch()), null, true).statusCode() != 404;
	}

	private static String filePath(String fullpath, String suffix, String ref) {
		// The whole path is encoded as one segment, slashes included, so "t/a/e/1.dts" becomes
		// "t%2Fa%2Fe%2F1.dts"; a null ref leaves out the query.
		return "/repository/files/" + enc(fullpath) + suffix + (ref == null ? "" : "?ref=" + enc(ref));
	}

	/** Every item of a listing, page by page as the server hands them. */
	private static List<Object> all(GitlabParam p, String api) {
		List<Object> items = new ArrayList<>();
		for (String page = "1"; page != null && !page.isEmpty();) {
			// The api may already carry a query: a trailing "?" means nothing follows, otherwise
			// "&" joins the paging parameters.
			HttpResponse<String> r = send(p, "GET", api + (api.endsWith("?") ? "" : "&") + "per_page=" + MAX_PER_PAGE + "&page=" + page, null, false);
			items.addAll((List<?>) Json.toObject(r.body()));
			// A missing or empty X-Next-Page ends the loop.
			page = r.headers().firstValue("X-Next-Page").orElse(null);
		}
		return items;
	}

	/** Sends the request to the project's api; an answer other than 2xx (or 404 when missingOk) throws with the server's message. */
	private static HttpResponse<String> send(GitlabParam p, String method, String api, Object body, boolean missingOk) {
		// Trailing slashes of the domain are dropped, and the project id is encoded so a project
		// path with slashes stays one segment.
		String url = String.valueOf(p.getDomain()).replaceAll("/+$", "") + "/api/v4/projects/" + enc(p.getProjectId()) + api;
		HttpResponse<String> r;
		try {
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).header("PRIVATE-TOKEN", String.valueOf(p.getPrivateToken()));
			if (body != null) {
				b.header("Content-Type", "application/json");
			}
			b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(Json.toString(body)));
			r = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			throw new IscBizException(ResManager.loadKDString("Git 服务器请求失败：%1$s，%2$s", "GitlabNetUtil_1", "isc-iscb-platform-core", url, StringUtil.getCascadeMessage(e)), e);
		}
		// Dividing the status by 100 accepts 200-299; a 404 passes only when missingOk is set.
		if (r.statusCode() / 100 != 2 && !(missingOk && r.statusCode() == 404)) {
			// A JSON error body supplies its "message" field; any other body is shown whole.
			Object message = r.body().startsWith("{") ? ((Map<?, ?>) Json.toObject(r.body())).get("message") : r.body();
			throw new IscBizException(ResManager.loadKDString("Git 服务器请求失败：%1$s，%2$s", "GitlabNetUtil_1", "isc-iscb-platform-core", url, "HTTP " + r.statusCode() + " " + message));
		}
		return r;
	}

	private static String enc(String s) {
		// URLEncoder writes spaces as "+", which a URL path keeps literally, so they become %20; a
		// literal "+" is already encoded as %2B.
		return URLEncoder.encode(D.s(s) == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
