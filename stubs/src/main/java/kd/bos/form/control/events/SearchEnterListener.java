// Stand-in for the host (kd.bos): hears texts entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
	void search(SearchEnterEvent e);
}
