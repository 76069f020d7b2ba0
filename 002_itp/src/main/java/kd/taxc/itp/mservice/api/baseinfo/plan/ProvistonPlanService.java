package kd.taxc.itp.mservice.api.baseinfo.plan;

/**
 * @description: ProvistonPlanService 计提方案
 */
public interface ProvistonPlanService {
    /**
     * 根据税制和税种查询计提方案
     *
     * {
     *     "method": 方法,
     *     "taxSysNum": 税制编码,
     *     "taxTypeNum": 税种
     * }
     * @param paramsJson 请求参数json
     * @return 计提周期
     */
    public String findCycleByTaxSystemAndTaxType(String paramsJson);
}
