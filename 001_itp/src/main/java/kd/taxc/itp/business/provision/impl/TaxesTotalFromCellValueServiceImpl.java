/*
 * Computes a tax total from the single cell named by the cellNumber parameter, optionally
 * multiplies it through the inherited tax-rate helper, and optionally negates it; if cellNumber is
 * absent the result is zero.
 */
package kd.taxc.itp.business.provision.impl;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @ClassName：TaxesTotalFromCellValueServiceImpl
 * @Description：从单元格取数据
 */
public class TaxesTotalFromCellValueServiceImpl extends AbstractTaxesTotalCalculationServiceImpl {

    @Override
    public BigDecimal getTaxesTotal(DynamicObject draftDynamicObject, Map<String, Object> extendParams) {
        if (!extendParams.containsKey("cellNumber")) {
            return BigDecimal.ZERO;
        }

        // 直接从单元格取数据
        String cellNumber = extendParams.get("cellNumber").toString();
        BigDecimal cellValue = this.getCellValue(draftDynamicObject.getLong("id"), cellNumber);

        // 是否乘以所得税税率
        if (extendParams.containsKey("isMultiplyTaxRate") && Boolean.parseBoolean(extendParams.get("isMultiplyTaxRate").toString())) {
            // 乘以所得税税率
            if (extendParams.containsKey("taxRate")) {
                // The rate is written to an instance field, so it stays set for later calls on
                // this object; the parameter must hold a BigDecimal.
                this.taxRate = (BigDecimal) extendParams.get("taxRate");
            }
            cellValue = this.getMultiplyByTaxRateValue(cellValue);
        }

        // 是否取反
        if (extendParams.containsKey("isReverse") && Boolean.parseBoolean(extendParams.get("isReverse").toString())) {
            // Negation is applied last, so a cell value of 150 is returned as -150.
            cellValue = BigDecimal.ZERO.subtract(cellValue);
        }
        return cellValue;
    }
}
