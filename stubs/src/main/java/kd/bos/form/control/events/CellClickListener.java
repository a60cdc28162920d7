// Stand-in for the host (kd.bos): hears clicks on the cells of an entry grid.
package kd.bos.form.control.events;

public interface CellClickListener {
	default void cellClick(CellClickEvent evt) {
	}

	default void cellDoubleClick(CellClickEvent evt) {
	}
}
