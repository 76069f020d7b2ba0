/*
 * Maps four fixed cells of the income tax calculation sheet to a rule for filling them: which
 * dynamic rows to scan, which column to test, which comparison to apply and which column to sum.
 * All constants share the same two row dimensions, the same test column and a zero threshold, and
 * they differ only in the fixed cell key, the comparison and the summed column. Callers find a
 * constant by its cell key and read these parts through the getters.
 */
package kd.taxc.itp.common.enums;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * 所得税计算表固定单元格取值：按递延所得税暂时性差异动态行的期末余额筛选（资产：大于等于0；负债：小于0），
 * 累加筛选出的动态行上对应列的金额
 */
public enum CellValueCalEnum {
    // 递延所得税资产-年初余额
    DQSDSZC_NCYE_JE("sjjs_dqsdszc_ncye#sjjs_je", CellValueCalConditionEnum.GREATER_THAN_OR_EQUALS, "dysds_ncye_hjje"),
    // 递延所得税负债-年初余额
    DQSDSFZ_NCYE_JE("sjjs_dqsdsfz_ncye#sjjs_je", CellValueCalConditionEnum.LESS_THAN, "dysds_ncye_hjje"),
    // 递延所得税资产-本年应计提
    DQSDSZC_BNYJT_JE("sjjs_dqsdszc_bnyjt#sjjs_je", CellValueCalConditionEnum.GREATER_THAN_OR_EQUALS, "dysds_bnbd_hj"),
    // 递延所得税负债-本年应计提
    DQSDSFZ_BNYJT_JE("sjjs_dqsdsfz_bnyjt#sjjs_je", CellValueCalConditionEnum.LESS_THAN, "dysds_bnbd_hj");

    // 暂时性差异动态行（GAAP调整、暂时性差异）
    private static final List<String> DYN_CELL_ROW_DIMENSION = Arrays.asList("dysds_gaapzsxcy_sh_xm", "dysds_zsxcy_sh_xm");
    // 条件列：期末余额
    private static final String DYN_CONDITION_CELL_COL_DIMENSION = "dysds_qmye";

    private final String fixCellKey;
    private final CellValueCalConditionEnum condition;
    private final String dynCellColDimension;

    CellValueCalEnum(String fixCellKey, CellValueCalConditionEnum condition, String dynCellColDimension) {
        this.fixCellKey = fixCellKey;
        this.condition = condition;
        this.dynCellColDimension = dynCellColDimension;
    }

    public String getFixCellKey() {
        return fixCellKey;
    }

    /**
     * Returns the one shared list built by Arrays.asList. Its size is fixed, but its elements can
     * be replaced with set, and such a change would affect every constant.
     */
    public List<String> getDynCellRowDimension() {
        return DYN_CELL_ROW_DIMENSION;
    }

    public String getDynConditionCellColDimension() {
        return DYN_CONDITION_CELL_COL_DIMENSION;
    }

    public String getDynCellColDimension() {
        return dynCellColDimension;
    }

    public CellValueCalConditionEnum getCondition() {
        return condition;
    }

    /**
     * The threshold is zero for all four constants. Asset cells therefore take rows whose closing
     * balance is 0 or more, and liability cells take rows below 0, so a row with a balance of
     * exactly 0 counts on the asset side only.
     */
    public BigDecimal getConditionValue() {
        return BigDecimal.ZERO;
    }

    /**
     * Matches fixCellKey without regard to case, so "SJJS_DQSDSZC_NCYE#SJJS_JE" finds
     * DQSDSZC_NCYE_JE. An unknown key returns null, and so does a null cellKey, because
     * equalsIgnoreCase gives false for null.
     */
    public static CellValueCalEnum getCellValueCalEnumByCellKey(String cellKey) {
        for (CellValueCalEnum value : values()) {
            if (value.fixCellKey.equalsIgnoreCase(cellKey)) {
                return value;
            }
        }
        return null;
    }
}
