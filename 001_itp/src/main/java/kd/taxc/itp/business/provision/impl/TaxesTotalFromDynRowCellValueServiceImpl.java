/*
 * Sums a draft's dynamic-row cell values in one column dimension and returns the total, optionally
 * scaled by the inherited tax-rate helper and negated. getTaxesTotal first resolves capture item
 * ids from the business type numbers, then narrows them by each condition in turn, then reads the
 * cells of the requested row numbers for the remaining ids. A missing draft or a missing required
 * key gives zero.
 */
package kd.taxc.itp.business.provision.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.itp.business.provision.ConditionObject;

/**
 * @ClassName：TaxesTotalFromDynRowCellValueServiceImpl
 * @Description：从动态行取数据
 */
public class TaxesTotalFromDynRowCellValueServiceImpl extends AbstractTaxesTotalCalculationServiceImpl {

    @Override
    public BigDecimal getTaxesTotal(DynamicObject draftDynamicObject, Map<String, Object> extendParams) {
        if (draftDynamicObject == null
                || !extendParams.containsKey("bizTypeNumbers")
                || !extendParams.containsKey("dynRowNos")
                || !extendParams.containsKey("columnDimension")
        ) {
            return BigDecimal.ZERO;
        }
        // 获取待取数据的捕获项目
        List<String> bizTypeNumbers = (List<String>) extendParams.get("bizTypeNumbers");
        List<String> fetchItemIds = this.getFetchItemIds(bizTypeNumbers, draftDynamicObject);

        // 如果设置了筛选条件
        if (extendParams.containsKey("conditions")) {
            List<ConditionObject> conditions = (List<ConditionObject>) extendParams.get("conditions");
            // The filtered list replaces the original, so items dropped here contribute nothing to
            // the sum.
            fetchItemIds = this.getFetchItemIdsFilterByCondition(fetchItemIds, conditions);
        }

        // 获取动态行的行号
        List<String> dynRowNos = (List<String>) extendParams.get("dynRowNos");
        String columnDimension = (String) extendParams.get("columnDimension");
        List<BigDecimal> cellValues = this.getDynamicRowCellBigDecimalValue(draftDynamicObject, fetchItemIds, dynRowNos, columnDimension);
        // Summing starts at zero, so an empty cell list gives zero; for example, values 10, 20 and
        // -5 give 25.
        BigDecimal value = BigDecimal.ZERO;
        for (BigDecimal cellValue : cellValues) {
            value = value.add(cellValue);
        }

        // 是否乘以所得税税率
        if (extendParams.containsKey("isMultiplyTaxRate") && Boolean.parseBoolean(extendParams.get("isMultiplyTaxRate").toString())) {
            // 乘以所得税税率
            if (extendParams.containsKey("taxRate")) {
                // This is the same instance field used by the single-cell calculation, so once set
                // it persists across later calls on this object.
                this.taxRate = (BigDecimal) extendParams.get("taxRate");
            }
            value = this.getMultiplyByTaxRateValue(value);
        }

        // 是否取反
        if (extendParams.containsKey("isReverse") && Boolean.parseBoolean(extendParams.get("isReverse").toString())) {
            value = BigDecimal.ZERO.subtract(value);
        }
        return value;
    }

    /**
     * 根据条件对捕获项目进行筛选
     * @param fetchItemIds 捕获项目id
     * @param conditions 筛选条件
     * @return 捕获项目
     */
    private List<String> getFetchItemIdsFilterByCondition(List<String> fetchItemIds, List<ConditionObject> conditions) {
        for (ConditionObject condition : conditions) {
            Map<String, BigDecimal> fetchItemIdColumnValueMap = this.getDynRowFetchItemIdColumnValueMap(condition.getDraftId(), fetchItemIds, condition.getDynRowNos(), condition.getColumnDimension());
            // Each condition reads its own draft, rows and column, and keeps only the ids whose
            // value is non-null and passes the condition check. The survivors are fed to the next
            // condition, so the conditions combine as a logical AND.
            fetchItemIds = fetchItemIds.stream().filter(fetchItemId ->
                fetchItemIdColumnValueMap.get(fetchItemId) != null && condition.getConditionEnum().checkCondition(fetchItemIdColumnValueMap.get(fetchItemId), condition.getConditionValue())
            ).collect(Collectors.toList());
        }
        return fetchItemIds;
    }
}
