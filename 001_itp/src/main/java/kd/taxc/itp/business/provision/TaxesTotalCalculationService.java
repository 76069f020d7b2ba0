package kd.taxc.itp.business.provision;

import java.math.BigDecimal;
import java.util.List;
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

    /**
     * 获取应用参数值
     * @param parameterKey 参数key
     * @param draftDynamicObject 计调数据
     * @return 参数值
     */
    String getSystemConfigParameterValue(String parameterKey, DynamicObject draftDynamicObject);

    /**
     * 获取单元格金额
     * @param draftId 计调id
     * @param cellNumber 单元格编码
     * @return 单元格金额
     */
    BigDecimal getCellValue(Long draftId, String cellNumber);

    /**
     * 按业务类别获取捕获项目id
     * @param bizTypeNumbers 业务类别编码
     * @param draftDynamicObject 计调数据
     * @return 捕获项目id
     */
    List<String> getFetchItemIds(List<String> bizTypeNumbers, DynamicObject draftDynamicObject);

    /**
     * 获取捕获项目所在动态行指定列的金额
     * @param draftDynamicObject 计调数据
     * @param fetchItemIds 捕获项目id
     * @param dynRowNos 动态行号
     * @param columnDimension 列标识
     * @return 金额
     */
    List<BigDecimal> getDynamicRowCellBigDecimalValue(DynamicObject draftDynamicObject, List<String> fetchItemIds, List<String> dynRowNos, String columnDimension);

    /**
     * 获取捕获项目id与其动态行指定列金额的对应关系
     * @param draftId 计调id
     * @param fetchItemIds 捕获项目id
     * @param dynRowNos 动态行号
     * @param columnDimension 列标识
     * @return 捕获项目id -> 金额
     */
    Map<String, BigDecimal> getDynRowFetchItemIdColumnValueMap(Long draftId, List<String> fetchItemIds, List<String> dynRowNos, String columnDimension);

    /**
     * 乘以所得税税率
     * @param value 金额
     * @return 乘以税率后的金额
     */
    BigDecimal getMultiplyByTaxRateValue(BigDecimal value);
}
