/*
 * Computes an extra value for a fixed tax cell from the loss-compensation table's data in the
 * inherited context map. The enum's fixed cell key picks which total key to read, and that total
 * is returned only when the ending-balance entry passes the enum's condition against zero;
 * otherwise the result is zero.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.taxc.itp.common.enums.CellValueCalEnum;

/**
 * 所得税计算取数插件，从补亏表动态行取附加值
 *
 */
public class ItpTaxCalCommonFetchPlugin extends CellValueCalFromDynCellCommonPlugin {

    /**
     * 辅助项【补亏表】中 hj行filed（年初余额合计金额）
     */
    private final static String COMPENSATE_LOSSES_BEGINNING_BALANCE_TOTAL_DIMENSION = "dysds_kmbks_sh#dysds_ncye_hjje";
    /**
     * 辅助项【补亏表】中 hj行filed（本年变动合计）
     */
    private final static String COMPENSATE_LOSSES_THIS_YEAR_CHANGE_TOTAL_DIMENSION = "dysds_kmbks_sh#dysds_bnbd_hj";

    /**
     * 辅助项【补亏表】中 filed（期末余额）
     */
    private final static String COMPENSATE_LOSSES_ENDING_BALANCE_DIMENSION = "dysds_kmbks_sh#dysds_qmye";

    @Override
    public BigDecimal getExtAddValue(CellValueCalEnum cellValueCalEnum) {
        // For any enum other than the four listed, cellKey stays empty, so the later lookup
        // matches no entry and zero is returned.
        String cellKey = "";
        if(cellValueCalEnum.getFixCellKey().equals(CellValueCalEnum.DQSDSZC_NCYE_JE.getFixCellKey())
                ||cellValueCalEnum.getFixCellKey().equals(CellValueCalEnum.DQSDSFZ_NCYE_JE.getFixCellKey())){
            cellKey = COMPENSATE_LOSSES_BEGINNING_BALANCE_TOTAL_DIMENSION;
        }else if(cellValueCalEnum.getFixCellKey().equals(CellValueCalEnum.DQSDSZC_BNYJT_JE.getFixCellKey())
                ||cellValueCalEnum.getFixCellKey().equals(CellValueCalEnum.DQSDSFZ_BNYJT_JE.getFixCellKey())){
            cellKey = COMPENSATE_LOSSES_THIS_YEAR_CHANGE_TOTAL_DIMENSION;
        }

        //补亏表期末余额满足条件时，取对应的合计值
        Map<String,String> dataMap =  context.getData();
        // Holds the sum so the lambda can update it; since findFirst adds at most one entry, the
        // result is that entry's value or zero.
        AtomicReference<BigDecimal> val = new AtomicReference<>(BigDecimal.ZERO);
        // Each ending-balance value is parsed with new BigDecimal, so a non-numeric string throws
        // NumberFormatException.
        if(dataMap.entrySet().stream().anyMatch(entry ->
                entry.getKey().equals(COMPENSATE_LOSSES_ENDING_BALANCE_DIMENSION)
                        && cellValueCalEnum.getCondition()
                        .checkCondition(new BigDecimal(entry.getValue()), BigDecimal.ZERO))) {
            // Lambdas need an effectively final copy of cellKey, which is reassigned above.
            String finalCellKey = cellKey;
            dataMap.entrySet().stream().filter(entry -> entry.getKey().equals(finalCellKey))
                    .findFirst().ifPresent(entry -> val.set(val.get().add(new BigDecimal(entry.getValue()))));
        }
        return val.get();
    }
}
