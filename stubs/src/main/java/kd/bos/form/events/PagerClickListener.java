// Stand-in for the host (kd.bos): hears clicks on a list's pager.
package kd.bos.form.events;

public interface PagerClickListener {
	void pagerClick(PagerClickEvent e);
}
