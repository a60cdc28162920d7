// Stand-in for the host (kd.bos): the grid of an entry.
package kd.bos.form.control;

import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
	private int[] selectRows = new int[0];

	/** The rows the user selected (runner action `select ENTRY ROW ...`). */
	public int[] getSelectRows() {
		return selectRows;
	}

	public void selectRows(int... rows) {
		selectRows = rows;
	}

	public void addCellClickListener(CellClickListener l) {
		getListeners().add(l);
	}
}
