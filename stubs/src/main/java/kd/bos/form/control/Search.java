// Stand-in for the host (kd.bos): a search box; what the user enters goes to its listeners
// (runner: type KEY TEXT).
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
	public void addEnterListener(SearchEnterListener l) {
		getListeners().add(l);
	}

	public void enter(String text) {
		for (Object l : getListeners()) {
			((SearchEnterListener) l).search(new SearchEnterEvent(this, text));
		}
	}
}
