/*
 * Base for an integration resource that a script calls as a native function. Subclasses supply
 * call, while the id, number and title are fixed when the resource is created.
 */
package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本里以别名调用的集成资源：alias(参数...)。
 */
public abstract class Resource implements NativeFunction {
	private final long id;
	private final String number;
	private final String title;

	protected Resource(long id, String number, String title) {
		this.id = id;
		this.number = number;
		this.title = title;
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public String toString() {
		// Shown as title(number); for example, title Sync with number S01 gives Sync(S01).
		return title + "(" + number + ")";
	}
}
