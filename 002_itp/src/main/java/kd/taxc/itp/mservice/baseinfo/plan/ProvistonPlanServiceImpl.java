/*
 * Looks up the accrual cycle of the enabled provision plan that matches a tax system number and a
 * tax type number read from a JSON request. It returns null when the request parses to null, when
 * either number is absent, or when no plan matches.
 */
package kd.taxc.itp.mservice.baseinfo.plan;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.itp.mservice.api.baseinfo.plan.ProvistonPlanService;

public class ProvistonPlanServiceImpl implements ProvistonPlanService {
    /**
     * 根据税制和税种查询计提方案
     *
     * {
     *     "method": 方法,
     *     "taxSysNum": 税制编码,
     *     "taxTypeNum": 税种
     * }
     *
     * @param paramsJson 请求参数json
     * @return 计提周期
     */
    @Override
    public String findCycleByTaxSystemAndTaxType(String paramsJson) {
        Map<String,Object>params = SerializationUtils.fromJsonString(paramsJson,Map.class);
        if (params == null) {
            return null;
        }

        Object taxsystemNumber = params.get("taxSysNum");
        Object taxtypeNumber = params.get("taxTypeNum");
        // Both keys must be present; if either is missing, no query runs and null is returned.
        if (taxsystemNumber != null && taxtypeNumber != null) {
            // Only the cycle field is loaded, and enable = "1" keeps disabled plans out of the
            // match.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("itp_proviston_plan","cycle",new QFilter[] {
                    new QFilter("taxsystem.number", "=", taxsystemNumber).and("taxtype.number", "=", taxtypeNumber).and("enable", "=", "1") });
            if (dynamicObject != null) {
                return dynamicObject.getString("cycle"); //计提周期
            } else {
                return null;
            }
        }
        return null;
    }
}
