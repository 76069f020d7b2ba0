/*
 * Starts a background job through the platform schedule service. dispatch fills a JobInfo that
 * runs once straight away as the given user, names the class that does the work and passes it the
 * business parameters. It returns the String result of ScheduleServiceHelper.dispatch.
 */
package kd.taxc.itp.common.util;

import java.util.Map;
import java.util.UUID;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/***
 * 任务工具类
 */
public class JobUtils {

    /**
     * @param taskName            任务名
     * @param taskClassName       任务实现类名
     * @param businessParams      业务数据
     * @param operater            请求人
     */
    public static String dispatch(String appId, String taskName, String taskClassName, Map<String, Object> businessParams, Long operater) {
        //任务信息实体
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        //设立任务运行方式：立刻执行一次
        jobInfo.setJobType(JobType.REALTIME);
        //任务名称
        jobInfo.setName(taskName);
        // A new random UUID is made on each call, so two dispatches with the same task name are
        // still two separate jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        //指定任务实现类全限定名
        jobInfo.setTaskClassname(taskClassName);
        //给任务实现类传递业务参数
        jobInfo.setParams(businessParams);
        //设置该任务运行身份
        jobInfo.setRunByUserId(operater);
        //调用任务调度服务，新建任务
        return ScheduleServiceHelper.dispatch(jobInfo);
    }
}
