/*
 * Scheduled task that performs no calculation itself. It describes a parent task with one child
 * task, GappDifferenceInfoTask, and hands both to the tctb TaskMonistorService through
 * branchCreateTask. The job parameter map it receives is forwarded whole as the child's
 * businessParams, and the map's "kjqj" value is parsed into the child's skssqq date. The child
 * then generates the difference details and reports back to the same service.
 */
package kd.taxc.itp.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description: 生成差异明细任务
 **/
public class GaapDifferenceTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> params = new HashMap<>();
        params.put("appid", "itp");
        params.put("taskName", "GaapDifferenceTask");
        params.put("taskClassName", "kd.taxc.itp.business.task.GaapDifferenceTask");
        params.put("taskdefineId", "2XPYDNLL2WZH");
        params.put("executeType", "2");
        // taskId comes from AbstractTask and identifies this run to the monitor service.
        params.put("taskId", taskId);
        params.put("operater", RequestContext.get().getCurrUserId());
        List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>(2);
        Map<String, Object> param = new HashMap<>();
        param.put("appid", "itp");
        param.put("taskName", "GappDifferenceInfoTask");
        param.put("taskClassName", "kd.taxc.itp.business.task.GappDifferenceInfoTask");
        param.put("taskdefineId", "2XQ+1WYTB9YN");
        param.put("operater", RequestContext.get().getCurrUserId());
        // The map must contain "kjqj"; otherwise toString() throws a NullPointerException before
        // anything is dispatched.
        param.put("skssqq", DateUtils.stringToDate(map.get("kjqj").toString()));
        // The original job parameters are forwarded unchanged so that the child run receives them.
        param.put("businessParams", map);
        mapList.add(param);
        params.put("subTasks", mapList);
        DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaskMonistorService",
                "branchCreateTask", new Object[]{params});
    }
}
