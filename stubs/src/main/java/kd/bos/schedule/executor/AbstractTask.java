// Stand-in for the Kingdee Cosmic platform (kd.bos): base of a scheduled task; the scheduler sets taskId and calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** Stand-in only: the scheduler host gives the task its id before execute. */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
