// Stand-in for the Kingdee Cosmic platform (kd.bos): the scheduler; dispatch records the job (a REALTIME job runs at once),
// run executes a recorded one.
package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static final List<JobInfo> JOBS = new ArrayList<>();

    /** Records the job and runs a REALTIME job at once; returns its id. */
    public static String dispatch(JobInfo jobInfo) {
        synchronized (ScheduleServiceHelper.class) {
            JOBS.add(jobInfo);
        }
        if (jobInfo.getJobType() == JobType.REALTIME) {
            try {
                run(jobInfo);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("job " + jobInfo.getName() + " failed", e);
            }
        }
        return jobInfo.getId();
    }

    /** Stand-in only: the jobs dispatched so far, in order. */
    public static synchronized List<JobInfo> getJobs() {
        return new ArrayList<>(JOBS);
    }

    /** Stand-in only: runs a job as the scheduler would: new task instance, taskId = job id, execute(current context, params). */
    public static void run(JobInfo job) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        task.setTaskId(job.getId());
        Map<String, Object> params = job.getParams() == null ? new HashMap<String, Object>() : job.getParams();
        task.execute(RequestContext.get(), params);
    }
}
