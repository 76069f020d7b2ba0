// Stand-in for the tax base library kd.taxc.bdtaxr: one access-config row to fetch for an org and period; the
// engine fills in the fetched amounts (setFetchAmount / setOriginAmount, zero until then).
package kd.taxc.bdtaxr.common.rule.dto;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleAccessDetailDto {
    private final DynamicObject accessConfigObject;
    private final Long orgId;
    private final Date skssqq;
    private final Date skssqz;
    private final String bizName;
    private final Long dataSource;
    private final Long amountField;
    private final String fetchDirection;
    private final String absolute;
    private final String filterCondition;
    private final String fetchType;
    private final String advancedConf;
    private String conditionJson;
    private final String advancedConfJson;
    private final String amountFieldEntity;
    private final String amountFieldNum;
    private final BigDecimal vatRate;
    private final String baseDataType;
    private BigDecimal fetchAmount = BigDecimal.ZERO;
    private BigDecimal originAmount = BigDecimal.ZERO;

    public RuleAccessDetailDto(DynamicObject accessConfigObject, Long orgId, Date skssqq, Date skssqz, String bizName,
                               Long dataSource, Long amountField, String fetchDirection, String absolute,
                               String filterCondition, String fetchType, String advancedConf, String conditionJson,
                               String advancedConfJson, String amountFieldEntity, String amountFieldNum,
                               BigDecimal vatRate, String baseDataType) {
        this.accessConfigObject = accessConfigObject;
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.bizName = bizName;
        this.dataSource = dataSource;
        this.amountField = amountField;
        this.fetchDirection = fetchDirection;
        this.absolute = absolute;
        this.filterCondition = filterCondition;
        this.fetchType = fetchType;
        this.advancedConf = advancedConf;
        this.conditionJson = conditionJson;
        this.advancedConfJson = advancedConfJson;
        this.amountFieldEntity = amountFieldEntity;
        this.amountFieldNum = amountFieldNum;
        this.vatRate = vatRate;
        this.baseDataType = baseDataType;
    }

    public DynamicObject getAccessConfigObject() { return accessConfigObject; }
    public Long getOrgId() { return orgId; }
    public Date getSkssqq() { return skssqq; }
    public Date getSkssqz() { return skssqz; }
    public String getBizName() { return bizName; }
    public Long getDataSource() { return dataSource; }
    public Long getAmountField() { return amountField; }
    public String getFetchDirection() { return fetchDirection; }
    public String getAbsolute() { return absolute; }
    public String getFilterCondition() { return filterCondition; }
    /** The data type of the row (datatype field). */
    public String getFetchType() { return fetchType; }
    public String getAdvancedConf() { return advancedConf; }
    public String getConditionJson() { return conditionJson; }
    public void setConditionJson(String conditionJson) { this.conditionJson = conditionJson; }
    public String getAdvancedConfJson() { return advancedConfJson; }
    public String getAmountFieldEntity() { return amountFieldEntity; }
    public String getAmountFieldNum() { return amountFieldNum; }
    public BigDecimal getVatRate() { return vatRate; }
    public String getBaseDataType() { return baseDataType; }
    public BigDecimal getFetchAmount() { return fetchAmount; }
    public void setFetchAmount(BigDecimal fetchAmount) { this.fetchAmount = fetchAmount; }
    public BigDecimal getOriginAmount() { return originAmount; }
    public void setOriginAmount(BigDecimal originAmount) { this.originAmount = originAmount; }
}
