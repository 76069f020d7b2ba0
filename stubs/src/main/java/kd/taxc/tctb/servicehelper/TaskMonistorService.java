// Stand-in for another app's code (kd.taxc.tctb): the task monitor service; it records the tasks created and the status updates given.
package kd.taxc.tctb.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TaskMonistorService {
    private final List<Map<String, Object>> createdTasks = new ArrayList<>();
    private final List<Map<String, Object>> taskUpdates = new ArrayList<>();

    public synchronized void branchCreateTask(Map<String, Object> params) {
        createdTasks.add(new HashMap<>(params));
    }

    /** Records the update and returns all updates recorded so far for the same task serial number. */
    public synchronized List<Map<String, Object>> updateTaskInfo(Map<String, Object> params) {
        taskUpdates.add(new HashMap<>(params));
        List<Map<String, Object>> same = new ArrayList<>();
        for (Map<String, Object> u : taskUpdates) {
            if (Objects.equals(u.get("taskSerialNumber"), params.get("taskSerialNumber"))) {
                same.add(u);
            }
        }
        return same;
    }

    /** Stand-in only: the branchCreateTask parameters received, in order. */
    public synchronized List<Map<String, Object>> getCreatedTasks() {
        return new ArrayList<>(createdTasks);
    }

    /** Stand-in only: the updateTaskInfo parameters received, in order. */
    public synchronized List<Map<String, Object>> getTaskUpdates() {
        return new ArrayList<>(taskUpdates);
    }
}
