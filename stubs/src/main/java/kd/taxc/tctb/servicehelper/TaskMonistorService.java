// Stand-in for another app's code (kd.taxc.tctb): the task monitor service. branchCreateTask records the batch task and
// hands each sub-task to the scheduler as the platform does: a REALTIME job (id = the sub-task's new taskSerialNumber) that
// runs its taskClassName with its businessParams plus taskSerialNumber. updateTaskInfo records the update and, as the
// sub-task's state, its "success".
package kd.taxc.tctb.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class TaskMonistorService {
    private final List<Map<String, Object>> createdTasks = new ArrayList<>();
    private final List<Map<String, Object>> taskUpdates = new ArrayList<>();
    private long serial;

    @SuppressWarnings("unchecked")
    public void branchCreateTask(Map<String, Object> params) {
        List<Map<String, Object>> subTasks = new ArrayList<>();
        synchronized (this) {
            Object given = params.get("subTasks");
            for (Map<String, Object> sub : given == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) given) {
                Map<String, Object> s = new HashMap<>(sub);
                s.put("taskSerialNumber", String.valueOf(++serial));
                subTasks.add(s);
            }
            Map<String, Object> task = new HashMap<>(params);
            task.put("subTasks", subTasks);
            createdTasks.add(task);
        }
        for (Map<String, Object> sub : subTasks) {
            Map<String, Object> business = new HashMap<>();
            if (sub.get("businessParams") != null) {
                business.putAll((Map<String, Object>) sub.get("businessParams"));
            }
            business.put("taskSerialNumber", sub.get("taskSerialNumber"));
            JobInfo job = new JobInfo();
            job.setId((String) sub.get("taskSerialNumber"));
            job.setAppId((String) sub.get("appid"));
            job.setName((String) sub.get("taskName"));
            job.setJobType(JobType.REALTIME);
            job.setTaskClassname((String) sub.get("taskClassName"));
            job.setParams(business);
            job.setRunByUserId((Long) sub.get("operater"));
            ScheduleServiceHelper.dispatch(job);
        }
    }

    /** Records the update and the sub-task's state; returns all updates recorded so far for the same task serial number. */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> updateTaskInfo(Map<String, Object> params) {
        taskUpdates.add(new HashMap<>(params));
        for (Map<String, Object> task : createdTasks) {
            for (Map<String, Object> sub : (List<Map<String, Object>>) task.get("subTasks")) {
                if (Objects.equals(sub.get("taskSerialNumber"), params.get("taskSerialNumber"))) {
                    sub.put("state", params.get("success"));
                }
            }
        }
        List<Map<String, Object>> same = new ArrayList<>();
        for (Map<String, Object> u : taskUpdates) {
            if (Objects.equals(u.get("taskSerialNumber"), params.get("taskSerialNumber"))) {
                same.add(u);
            }
        }
        return same;
    }

    /** Stand-in only: the tasks created (branchCreateTask parameters, sub-tasks with taskSerialNumber and state), in order. */
    public synchronized List<Map<String, Object>> getCreatedTasks() {
        return new ArrayList<>(createdTasks);
    }

    /** Stand-in only: the updateTaskInfo parameters received, in order. */
    public synchronized List<Map<String, Object>> getTaskUpdates() {
        return new ArrayList<>(taskUpdates);
    }
}
