/*
 * Holds only the name of a project on the Git server.
 */
package kd.isc.iscb.platform.core.resource.backup;

/**
 * Git 服务器上的项目。
 */
public class Project {
	private final String name;

	public Project(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
