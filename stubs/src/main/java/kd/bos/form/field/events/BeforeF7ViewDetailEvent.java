// Stand-in for the host (kd.bos): fired before a basedata field opens the detail of its record.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public BeforeF7ViewDetailEvent(Object source) {
		super(source);
	}
}
