// Stand-in for the host (kd.bos): the edit control of a basedata field.
package kd.bos.form.field;

import java.util.function.Consumer;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

public class BasedataEdit extends FieldEdit {
	public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
		getListeners().add(listener);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		getListeners().add(listener);
	}
}
