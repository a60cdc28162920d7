// Stand-in for the host (kd.bos): the grid of an entry.
package kd.bos.form.control;

import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
	public void addCellClickListener(CellClickListener l) {
		getListeners().add(l);
	}
}
