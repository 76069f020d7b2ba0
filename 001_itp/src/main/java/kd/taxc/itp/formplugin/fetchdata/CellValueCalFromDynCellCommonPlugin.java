/*
 * Computes a conditional sum for a fixed cell from the form's current data, driven by a
 * CellValueCalEnum looked up by the requested cell key. A data cell selects its row when it lies
 * in one of the enum's row dimensions and in its condition column, and its numeric value passes
 * the enum's condition. That row's cell in the target column is then added to the total. An
 * overridable extra amount is added next, and for two fixed cells the sign is flipped when a
 * request flag is true.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;
import kd.taxc.itp.common.enums.CellValueCalEnum;

public class CellValueCalFromDynCellCommonPlugin extends AbstractCodeGetValueBasePlugin {
    private static Log logger = LogFactory.getLog(CellValueCalFromDynCellCommonPlugin.class);
    @Override
    public String query(Map<String, Object> param) {
        // An unknown cell key yields an empty string rather than zero.
        CellValueCalEnum cellValueCalEnum = CellValueCalEnum.getCellValueCalEnumByCellKey(param.get("cellKey").toString());
        if(cellValueCalEnum == null){
            return "";
        }
        Map<String, String> dataMap = this.context.getData();
        // AtomicReference gives the lambdas a mutable accumulator; with no matching cell the sum
        // stays zero.
        AtomicReference<BigDecimal> resultValue = new AtomicReference<>(BigDecimal.ZERO);
        // 1. 识别出所有符合条件的分组维度
        dataMap.entrySet().stream()
                .filter(entry -> cellValueCalEnum.getDynCellRowDimension().stream()
                        .anyMatch(dynCellRowDimension -> entry.getKey().contains(dynCellRowDimension)) &&
                        entry.getKey().contains(cellValueCalEnum.getDynConditionCellColDimension()) &&
                        cellValueCalEnum.getCondition().checkCondition(new BigDecimal(entry.getValue()), cellValueCalEnum.getConditionValue()))
                .forEach(entry -> {
                    // The text before the condition column dimension identifies the row. For
                    // example, key r#2#c with condition dimension #c gives r#2, and the summed
                    // cell is r#2 followed by the target column dimension; if that cell is
                    // missing, nothing is added.
                    String rowDimension = entry.getKey().split(cellValueCalEnum.getDynConditionCellColDimension())[0];
                    String groupDimension = rowDimension + cellValueCalEnum.getDynCellColDimension();
                    dataMap.entrySet().stream()
                            .filter(dataEntry -> dataEntry.getKey().equals(groupDimension))
                            .findFirst()
                            .ifPresent(dataEntry -> resultValue.set(resultValue.get().add(new BigDecimal(dataEntry.getValue()))));
        });

        BigDecimal result = resultValue.get().add(getExtAddValue(cellValueCalEnum));

        // The flag must be present in the request parameters and equal true, ignoring case.
        if(("sjjs_dqsdsfz_ncye#sjjs_je".equalsIgnoreCase(cellValueCalEnum.getFixCellKey()) || "sjjs_dqsdsfz_bnyjt#sjjs_je".equalsIgnoreCase(cellValueCalEnum.getFixCellKey()))
                && param.containsKey("sjjs_dysdszcfzfkrz#sjjs_empty")
                && "true".equalsIgnoreCase(param.get("sjjs_dysdszcfzfkrz#sjjs_empty").toString())){
            return String.valueOf(result.negate());
        }



        return String.valueOf(result);
    }

    /**
     * Extra amount added to the conditional sum; it is zero unless a subclass overrides it.
     */
    public BigDecimal getExtAddValue(CellValueCalEnum cellValueCalEnum) {
        return BigDecimal.ZERO;
    }
}
