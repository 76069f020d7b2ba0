// Stand-in for the tax base library kd.taxc.bdtaxr: one fetched amount of one access-config row (for the detail view).
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.Date;

public class RuleFetchDetailDto {
    private Date skssqq;
    private Date skssqz;
    private String bizName;
    private Long dataSource;
    private Long amountField;
    private String baseDataType;
    private String fetchType;
    private String fetchDirection;
    private BigDecimal fetchAmount;
    private BigDecimal originAmount;
    private String absolute;
    private String filterCondition;
    private String entryKey;
    private String conditionJson;

    public RuleFetchDetailDto(Date skssqq, Date skssqz, String bizName, Long dataSource, Long amountField, String baseDataType,
                              String fetchType, String fetchDirection, BigDecimal fetchAmount, BigDecimal originAmount,
                              String absolute, String filterCondition) {
        this(skssqq, skssqz, bizName, dataSource, amountField, baseDataType, fetchType, fetchDirection, fetchAmount,
                originAmount, absolute, filterCondition, null);
    }

    public RuleFetchDetailDto(Date skssqq, Date skssqz, String bizName, Long dataSource, Long amountField, String baseDataType,
                              String fetchType, String fetchDirection, BigDecimal fetchAmount, BigDecimal originAmount,
                              String absolute, String filterCondition, String entryKey) {
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.bizName = bizName;
        this.dataSource = dataSource;
        this.amountField = amountField;
        this.baseDataType = baseDataType;
        this.fetchType = fetchType;
        this.fetchDirection = fetchDirection;
        this.fetchAmount = fetchAmount;
        this.originAmount = originAmount;
        this.absolute = absolute;
        this.filterCondition = filterCondition;
        this.entryKey = entryKey;
    }

    public Date getSkssqq() { return skssqq; }
    public void setSkssqq(Date skssqq) { this.skssqq = skssqq; }
    public Date getSkssqz() { return skssqz; }
    public String getBizName() { return bizName; }
    public Long getDataSource() { return dataSource; }
    public Long getAmountField() { return amountField; }
    public String getBaseDataType() { return baseDataType; }
    public String getFetchType() { return fetchType; }
    public String getFetchDirection() { return fetchDirection; }
    public BigDecimal getFetchAmount() { return fetchAmount; }
    public BigDecimal getOriginAmount() { return originAmount; }
    public String getAbsolute() { return absolute; }
    public String getFilterCondition() { return filterCondition; }
    public String getEntryKey() { return entryKey; }
    public String getConditionJson() { return conditionJson; }
    public void setConditionJson(String conditionJson) { this.conditionJson = conditionJson; }
}
