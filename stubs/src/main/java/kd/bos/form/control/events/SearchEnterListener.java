// Stand-in for the host (kd.bos): hears the text entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
	void search(SearchEnterEvent evt);
}
