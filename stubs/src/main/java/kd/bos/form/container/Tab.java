// Stand-in for the host (kd.bos): a tab container; the tab it activates is printed.
package kd.bos.form.container;

import kd.bos.host.Host;

public class Tab extends Container {
	public void activeTab(String tabKey) {
		Host.print("tab " + getKey() + ": " + tabKey);
	}
}
