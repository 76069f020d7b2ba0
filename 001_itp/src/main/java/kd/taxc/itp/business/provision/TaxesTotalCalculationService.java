package kd.taxc.itp.business.provision;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 税费总额计算服务
 */
public interface TaxesTotalCalculationService {
    /**
     * 计算税费总额
     * @param draft 计调数据
     * @param calculationParameters 计算参数
     * @return 税费总额
     */
    BigDecimal getTaxesTotal(DynamicObject draft, Map<String, Object> calculationParameters);
}
