// Stand-in for the tax base library kd.taxc.bdtaxr: fetched amount of one fetch item (ruleItem) for one report cell.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCellSummaryDto {
    private String entity;
    private String ruleId;
    private String ruleItem;
    private String reportItem;
    private BigDecimal amount;
    private BigDecimal originAmount;
    private String fetchEntryentity;
    private List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();

    public RuleFetchCellSummaryDto(String entity, String ruleId, String ruleItem, String reportItem, BigDecimal amount,
                                   BigDecimal originAmount) {
        this(entity, ruleId, ruleItem, reportItem, amount, originAmount, null);
    }

    public RuleFetchCellSummaryDto(String entity, String ruleId, String ruleItem, String reportItem, BigDecimal amount,
                                   BigDecimal originAmount, String fetchEntryentity) {
        this.entity = entity;
        this.ruleId = ruleId;
        this.ruleItem = ruleItem;
        this.reportItem = reportItem;
        this.amount = amount;
        this.originAmount = originAmount;
        this.fetchEntryentity = fetchEntryentity;
    }

    public String getEntity() { return entity; }
    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getRuleItem() { return ruleItem; }
    public String getReportItem() { return reportItem; }
    public void setReportItem(String reportItem) { this.reportItem = reportItem; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public BigDecimal getOriginAmount() { return originAmount; }
    public void setOriginAmount(BigDecimal originAmount) { this.originAmount = originAmount; }
    public String getFetchEntryentity() { return fetchEntryentity; }
    public List<RuleFetchCardDto> getRuleFetchCardList() { return ruleFetchCardList; }
}
