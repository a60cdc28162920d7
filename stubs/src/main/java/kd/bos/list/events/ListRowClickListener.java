// Stand-in for the host (kd.bos): hears clicks on the rows of a list.
package kd.bos.list.events;

public interface ListRowClickListener {
	default void listRowClick(ListRowClickEvent evt) {
	}
}
