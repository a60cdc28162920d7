// Stand-in for the host (kd.bos): a search box; the text the user enters goes to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
	public void addEnterListener(SearchEnterListener l) {
		getListeners().add(l);
	}

	/** The user enters the text (the runner's type action). */
	public void enter(String text) {
		for (Object l : new ArrayList<>(getListeners())) {
			((SearchEnterListener) l).search(new SearchEnterEvent(this, text));
		}
	}
}
