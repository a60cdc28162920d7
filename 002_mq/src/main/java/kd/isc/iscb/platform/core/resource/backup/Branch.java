/*
 * Name of a branch of a Git project, and whether it is the project's default.
 */
package kd.isc.iscb.platform.core.resource.backup;

/**
 * Git 项目的一个分支。
 */
public class Branch {
	private final String name;
	private final boolean isDefault;

	public Branch(String name, boolean isDefault) {
		this.name = name;
		this.isDefault = isDefault;
	}

	public String getName() {
		return name;
	}

	public boolean isDefault() {
		return isDefault;
	}
}
