/*
 * Subtask that generates GAAP difference details for each organisation listed in the "orgIds"
 * parameter, for the period parsed from "kjqj". It calls
 * CreateGaapDifferences.createDifferencesDetails with Boolean.FALSE for one org at a time. After
 * every org has been processed, it reports success to TaskMonistorService.updateTaskInfo with the
 * serial number, its taskId and the period.
 */
package kd.taxc.itp.business.task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.gaap.CreateGaapDifferences;

/**
 * @Description: 生成差异明细子任务
 **/
public class GappDifferenceInfoTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        List<Long> orgList = (List<Long>) map.get("orgIds");
        Date kjqj = DateUtils.stringToDate(map.get("kjqj").toString());
        for (Long org : orgList) {
            // Orgs are processed one after another, and an exception from any org stops the loop,
            // so the success update below is not sent.
            CreateGaapDifferences.createDifferencesDetails(org, kjqj, Boolean.FALSE);
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("taskSerialNumber", map.get("taskSerialNumber"));
        params.put("taskid", taskId);
        // This line is reached only when every org finished without throwing, which is why the
        // value is always "true".
        params.put("success", "true");
        params.put("skssqq", kjqj);
        List<Map<String, Object>> result = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                "taxc", "tctb", "TaskMonistorService",
                "updateTaskInfo", new Object[]{params});
    }
}
