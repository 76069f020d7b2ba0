// Stand-in for the tax base library kd.taxc.bdtaxr: fetched amount of one access rule for one org (its details).
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCardDto {
    private String title;
    private String ruleId;
    private String ruleName;
    private Long orgId;
    private BigDecimal amount;
    private List<RuleFetchDetailDto> ruleFetchDetailList = new ArrayList<>();

    public RuleFetchCardDto(String title, String ruleId, String ruleName, Long orgId, BigDecimal amount) {
        this.title = title;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.orgId = orgId;
        this.amount = amount;
    }

    public String getTitle() { return title; }
    public String getRuleId() { return ruleId; }
    public String getRuleName() { return ruleName; }
    public Long getOrgId() { return orgId; }
    public BigDecimal getAmount() { return amount; }
    public List<RuleFetchDetailDto> getRuleFetchDetailList() { return ruleFetchDetailList; }
}
