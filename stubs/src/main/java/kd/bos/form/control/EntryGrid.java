// Stand-in for the host (kd.bos): the grid of an entry; a clicked row (runner action `cell`) is the selected one.
package kd.bos.form.control;

import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
	private int[] selectRows = new int[0];

	public void addCellClickListener(CellClickListener l) {
		getListeners().add(l);
	}

	public int[] getSelectRows() {
		return selectRows;
	}

	public void selectRows(int... rows) {
		selectRows = rows;
	}
}
