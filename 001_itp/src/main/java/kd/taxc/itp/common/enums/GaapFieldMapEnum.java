/*
 * Translates a comparison field code into the query field read from the entry rows of the balance
 * data, and four codes are supported.
 */
package kd.taxc.itp.common.enums;

/**
 * GAAP对照字段映射：数据源字段编码 -> 科目余额表(tdm_balance_new)取数字段
 * 本位币金额取分录（核算维度）上的金额，避免按分录展开后重复累计表头金额
 */
public enum GaapFieldMapEnum {
    OPENING_LOCAL_CURRENCY("openinglocalcurrency", "entryentity.subopeninglocalcurrency"),
    DEBIT_LOCAL_CURRENCY("debitlocalcurrency", "entryentity.debitcurrentamount"),
    CREDIT_LOCAL_CURRENCY("creditlocalcurrency", "entryentity.creditcurrentamount"),
    CLOSING_LOCAL_CURRENCY("closinglocalcurrency", "entryentity.subclosinglocalcurrency");

    private final String number;
    private final String queryField;

    GaapFieldMapEnum(String number, String queryField) {
        this.number = number;
        this.queryField = queryField;
    }

    public String getQueryField() {
        return queryField;
    }

    /**
     * The lookup is exact and case-sensitive, unlike the cell-key lookup in CellValueCalEnum. An
     * unknown or null number returns null, so callers must handle a field that has no mapping.
     */
    public static GaapFieldMapEnum getGaapFieldMapEnumByNumber(String number) {
        for (GaapFieldMapEnum value : values()) {
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }
}
