/*
 * Runs Job instances on a cached pool of daemon threads and mirrors each one in an isc_job_inst
 * row. start saves a RUNNING row, registers the job in the in-process RUNNING map and hands it to
 * a thread. execute then writes the final state, progress 100 and the message, removes the job
 * from the map and wakes await. Progress writes, final writes and await all hold the JobEngine
 * class monitor, so those writes don't interleave and await can wait on that monitor.
 */
package kd.isc.iscb.platform.core.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 作业引擎：作业在后台线程执行，实例记在 isc_job_inst（属主、标题、状态、进度、消息、起止时间）。
 */
public class JobEngine {
	private static final Log LOG = LogFactory.getLog(JobEngine.class);
	private static final String ENTITY = "isc_job_inst";
	/**
	 * Holds only the jobs started in this process, keyed by instance id; the owner queries read
	 * the table instead.
	 */
	private static final Map<Long, Job> RUNNING = new ConcurrentHashMap<>();
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "isc-job");
		t.setDaemon(true);
		return t;
	});

	/** Starts the job in the background; its instance id. */
	public static long start(Job job) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		row.set("owner_id", job.getOwnerId());
		row.set("title", job.getTitle());
		row.set("state", "RUNNING");
		row.set("progress", 0);
		row.set("starttime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { row });
		job.id = (Long) row.getPkValue();
		// The job is registered before its thread starts, so cancel and await can see it at once.
		RUNNING.put(job.id, job);
		EXECUTOR.execute(() -> execute(job));
		return job.id;
	}

	private static void execute(Job job) {
		String state = "SUCCESS";
		String message;
		try {
			message = job.run();
			// A cancelled job whose run returns normally ends CANCELLED; one that throws ends
			// FAILED.
			if (job.cancelled) {
				state = "CANCELLED";
			}
		} catch (Exception e) {
			LOG.error("job " + job.getTitle() + " failed", e);
			state = "FAILED";
			message = StringUtil.getMessage(e);
		}
		synchronized (JobEngine.class) {
			DynamicObject row = BusinessDataServiceHelper.loadSingle(job.id, ENTITY);
			if (row != null) {
				row.set("state", state);
				row.set("progress", 100);
				row.set("message", StringUtil.trim(message, 2000));
				row.set("endtime", new Date());
				SaveServiceHelper.save(new DynamicObject[] { row });
			}
			// The job is removed and awaiters are notified inside the monitor, so an await that
			// checks RUNNING under the same lock cannot miss the wake-up.
			RUNNING.remove(job.id);
			JobEngine.class.notifyAll();
		}
	}

	static synchronized void progress(long jobId, int percent, String message) {
		DynamicObject row = BusinessDataServiceHelper.loadSingle(jobId, ENTITY);
		if (row != null) {
			row.set("progress", percent);
			row.set("message", StringUtil.trim(message, 2000));
			SaveServiceHelper.save(new DynamicObject[] { row });
		}
	}

	/** The owner's jobs that are still running. */
	public static List<JobInfo> getJobsWithOwnerId(long ownerId) {
		// Filters on the state column, so running jobs of other processes count too.
		return load(new QFilter("owner_id", "=", ownerId), new QFilter("state", "=", "RUNNING"));
	}

	/** All the owner's jobs, ended ones too, the newest first. */
	public static List<JobInfo> getAllJobsWithOwnerId(long ownerId) {
		List<JobInfo> jobs = load(new QFilter("owner_id", "=", ownerId));
		jobs.sort((a, b) -> Long.compare(b.getId(), a.getId()));
		return jobs;
	}

	private static List<JobInfo> load(QFilter... filters) {
		List<JobInfo> jobs = new ArrayList<>();
		for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id,owner_id,title,state,progress,message,starttime,endtime", filters)) {
			jobs.add(new JobInfo(row));
		}
		return jobs;
	}

	/** Whether a job of the owner is still running. */
	public static boolean existsRunningJobWithOwnerId(long ownerId) {
		return !getJobsWithOwnerId(ownerId).isEmpty();
	}

	/** The job of the instance while it runs in this process, else null. */
	public static Job getRunningJob(long jobId) {
		return RUNNING.get(jobId);
	}

	/** Asks the running job to stop. */
	public static void cancel(long jobId) {
		Job job = RUNNING.get(jobId);
		if (job != null) {
			job.cancelled = true;
		}
	}

	/** The job instance once it has ended, or as it stands when waitMillis have passed. */
	public static synchronized JobInfo await(long jobId, long waitMillis) {
		long end = System.currentTimeMillis() + waitMillis;
		try {
			while (RUNNING.containsKey(jobId) && System.currentTimeMillis() < end) {
				// wait releases the monitor so that execute can finish. The loop checks again
				// after each wake-up, which may be for another job. Math.max keeps the timeout at
				// 1 or more, since wait(0) has no limit. E.g. with waitMillis 500 and the job
				// ending at 200 ms, await returns then.
				JobEngine.class.wait(Math.max(1, end - System.currentTimeMillis()));
			}
		} catch (InterruptedException e) {
			// On interrupt the flag is restored and the row is returned as it stands.
			Thread.currentThread().interrupt();
		}
		DynamicObject row = BusinessDataServiceHelper.loadSingle(jobId, ENTITY);
		return row == null ? null : new JobInfo(row);
	}
}
