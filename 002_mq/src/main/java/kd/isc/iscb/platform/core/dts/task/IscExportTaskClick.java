package kd.isc.iscb.platform.core.dts.task;

import kd.bos.schedule.form.JobFormClick;

/**
 * The click class of the export job's progress form: the form's own background and stop handling
 * is all the export needs.
 */
public class IscExportTaskClick implements JobFormClick {
}
