// Stand-in for the host (kd.bos): hears clicks on the rows of an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
	default void entryRowClick(RowClickEvent evt) {
	}
}
