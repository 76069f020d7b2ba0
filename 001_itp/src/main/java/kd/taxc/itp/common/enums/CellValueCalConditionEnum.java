/*
 * Two comparison rules that test a cell amount against a threshold, and each constant supplies its
 * own checkCondition body.
 */
package kd.taxc.itp.common.enums;

import java.math.BigDecimal;

/**
 * 单元格取值计算条件
 */
public enum CellValueCalConditionEnum {
    // 大于等于
    GREATER_THAN_OR_EQUALS {
        @Override
        public boolean checkCondition(BigDecimal value, BigDecimal conditionValue) {
            // compareTo ignores scale, so 0.00 counts as equal to 0 and passes this test. A null
            // value or threshold throws NullPointerException.
            return value.compareTo(conditionValue) >= 0;
        }
    },
    // 小于
    LESS_THAN {
        @Override
        public boolean checkCondition(BigDecimal value, BigDecimal conditionValue) {
            return value.compareTo(conditionValue) < 0;
        }
    };

    /**
     * @param value 单元格值
     * @param conditionValue 条件值
     * @return 是否满足条件
     */
    public abstract boolean checkCondition(BigDecimal value, BigDecimal conditionValue);
}
