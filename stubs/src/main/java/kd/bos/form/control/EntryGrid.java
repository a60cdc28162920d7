// Stand-in for the host (kd.bos): the grid of an entry: its listeners and the rows the user selected.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.host.Host;

public class EntryGrid extends Control {
	private int[] selectRows = new int[0];

	public void addCellClickListener(CellClickListener l) {
		getListeners().add(l);
	}

	public void addRowClickListener(RowClickEventListener l) {
		getListeners().add(l);
	}

	/** The rows the user selected (runner actions `cell`, `select ENTRY ROW ...`). */
	public int[] getSelectRows() {
		return selectRows;
	}

	public void selectRows(int... rows) {
		selectRows = rows;
	}

	public void setCellStyle(List<CellStyle> styles) {
		Host.print("styles " + getKey() + ": " + styles);
	}
}
