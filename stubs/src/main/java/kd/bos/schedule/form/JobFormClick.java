// Stand-in for the host (kd.bos): the type of a job form's click class (its background/stop buttons,
// which the stand-in never shows: its jobs run to their end before the form closes).
package kd.bos.schedule.form;

public interface JobFormClick {
}
