// Stand-in for the host (kd.bos): hears rows taken off the selected-rows panel of a lookup form.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
	void RemoveClick(F7SelectedListRemoveEvent event);
}
