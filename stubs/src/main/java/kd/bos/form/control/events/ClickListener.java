// Stand-in for the host (kd.bos): hears clicks on controls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
	default void click(EventObject evt) {
	}
}
