/*
 * Holds the Git server connection settings: server address, project id or path, private token and
 * branch. PushJob gets one from GitlabNetUtil.config and passes it to GitlabNetUtil.postFile for
 * every post.
 */
package kd.isc.iscb.platform.core.resource.backup;

/**
 * Git 服务器的连接：地址、项目（ID 或路径）、私有令牌与分支。
 */
public class GitlabParam {
	private final String domain;
	private final String projectId;
	private final String privateToken;
	private final String branch;

	public GitlabParam(String domain, String projectId, String privateToken) {
		// Without a branch argument the branch is left null; the code that reads getBranch decides
		// what a null branch means.
		this(domain, projectId, privateToken, null);
	}

	public GitlabParam(String domain, String projectId, String privateToken, String branch) {
		this.domain = domain;
		this.projectId = projectId;
		this.privateToken = privateToken;
		this.branch = branch;
	}

	public String getDomain() {
		return domain;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getPrivateToken() {
		return privateToken;
	}

	public String getBranch() {
		return branch;
	}
}
