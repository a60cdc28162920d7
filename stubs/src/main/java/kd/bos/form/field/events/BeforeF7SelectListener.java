// Stand-in for the host (kd.bos): told before a basedata field opens its lookup list.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent e);
}
