/*
 * Checks that JobUtils.dispatch registers a realtime job for the given app, task name and class,
 * with the params and the running user, and returns its id. It also checks that the job runs at
 * once. The task it names reports to the task monitor with the job id as its task id and the
 * serial number from the params.
 */
package kd.taxc.itp.common.util;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.metadata.DataStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.taxc.tctb.servicehelper.ServiceFactory;
import kd.taxc.tctb.servicehelper.TaskMonistorService;

class JobUtilsTest {

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @Test
    void dispatchRunsTheNamedTaskAtOnceAndReturnsTheJobId() {
        Map<String, Object> params = new HashMap<>();
        // An empty org list lets GappDifferenceInfoTask run and report without any seeded
        // accounts.
        params.put("orgIds", new ArrayList<Long>());
        params.put("kjqj", "2024-03-01");
        params.put("taskSerialNumber", "J1");
        String id = JobUtils.dispatch("itp", "GappDifferenceInfoTask", "kd.taxc.itp.business.task.GappDifferenceInfoTask", params, 7L);

        List<JobInfo> jobs = ScheduleServiceHelper.getJobs();
        // Jobs build up in the schedule, so the last one is this dispatch.
        JobInfo job = jobs.get(jobs.size() - 1);
        assertEquals(asList(id, "itp", "GappDifferenceInfoTask", "kd.taxc.itp.business.task.GappDifferenceInfoTask", JobType.REALTIME, params, 7L),
                asList(job.getId(), job.getAppId(), job.getName(), job.getTaskClassname(), job.getJobType(), job.getParams(), job.getRunByUserId()));
        List<Map<String, Object>> updates = ((TaskMonistorService) ServiceFactory.getService("TaskMonistorService")).getTaskUpdates();
        Map<String, Object> ran = updates.get(updates.size() - 1);
        // J1 from the params and the returned id show that the last update came from this job.
        assertEquals(asList("J1", id), asList(ran.get("taskSerialNumber"), ran.get("taskid")));
    }
}
