// Stand-in for the host (kd.bos): fired on list plug-ins for a hyperlink; cancelling stops the default opening.
package kd.bos.form.events;

public class HyperLinkClickArgs {
	private final HyperLinkClickEvent hyperLinkClickEvent;
	private boolean cancel;

	public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
		this.hyperLinkClickEvent = hyperLinkClickEvent;
	}

	public HyperLinkClickEvent getHyperLinkClickEvent() {
		return hyperLinkClickEvent;
	}

	public String getFieldName() {
		return hyperLinkClickEvent.getFieldName();
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
