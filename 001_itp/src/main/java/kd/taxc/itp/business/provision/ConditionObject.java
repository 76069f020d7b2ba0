/*
 * Bundles one calculation condition: a draft id, a CellValueCalConditionEnum, a BigDecimal value,
 * a column dimension and a list of dynamic row numbers. All five fields are set once in the
 * constructor and exposed only through getters, with no setters.
 */
package kd.taxc.itp.business.provision;

import java.math.BigDecimal;
import java.util.List;

import kd.taxc.itp.common.enums.CellValueCalConditionEnum;

/**
 * 条件对象
 */
public class ConditionObject {

    /**
     * 计调id
     */
    private Long draftId;

    /**
     * 计算条件
     */
    private CellValueCalConditionEnum conditionEnum;

    /**
     * 条件值
     */
    private BigDecimal conditionValue;

    /**
     * 申报单列标识
     */
    private String columnDimension;

    /**
     * 动态行号
     */
    private List<String> dynRowNos;

    /**
     * @param draftId   计调id
     * @param conditionEnum 计算条件
     * @param value   条件值
     * @param columnDimension 申报单列标识
     * @param dynRowNos   动态行号
     */
    public ConditionObject(Long draftId, CellValueCalConditionEnum conditionEnum, BigDecimal value, String columnDimension, List<String> dynRowNos) {
        // No argument is checked, so any field may end up null.
        this.draftId = draftId;
        this.conditionEnum = conditionEnum;
        // The constructor parameter named value is stored as conditionValue.
        this.conditionValue = value;
        this.columnDimension = columnDimension;
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // through getDynRowNos.
        this.dynRowNos = dynRowNos;
    }

    public Long getDraftId() {
        return draftId;
    }

    public CellValueCalConditionEnum getConditionEnum() {
        return conditionEnum;
    }

    public BigDecimal getConditionValue() {
        return conditionValue;
    }

    public String getColumnDimension() {
        return columnDimension;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this object's state.
     */
    public List<String> getDynRowNos() {
        return dynRowNos;
    }
}
