// Stand-in for the host (kd.bos): hears the filter panel being built.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
	void filterContainerInit(FilterContainerInitEvent e);
}
