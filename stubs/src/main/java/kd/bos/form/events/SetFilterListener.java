// Stand-in for the host (kd.bos): adds conditions to a list before its rows are read.
package kd.bos.form.events;

public interface SetFilterListener {
	void setFilter(SetFilterEvent e);
}
