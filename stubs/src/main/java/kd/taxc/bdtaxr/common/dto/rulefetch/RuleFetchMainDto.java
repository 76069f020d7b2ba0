// Stand-in for the tax base library kd.taxc.bdtaxr: rule-fetch result of one org and period (cell summaries).
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RuleFetchMainDto {
    private Long orgId;
    private Date skssqq;
    private Date skssqz;
    private Long templateId;
    private String draftPurpose;
    private List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>();

    public RuleFetchMainDto() {
    }

    public RuleFetchMainDto(Long orgId, Date skssqq, Date skssqz, Long templateId, String draftPurpose) {
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateId = templateId;
        this.draftPurpose = draftPurpose;
    }

    public Long getOrgId() { return orgId; }
    public Date getSkssqq() { return skssqq; }
    public Date getSkssqz() { return skssqz; }
    public Long getTemplateId() { return templateId; }
    public String getDraftPurpose() { return draftPurpose; }
    public List<RuleFetchCellSummaryDto> getRuleFetchCellSummaryList() { return ruleFetchCellSummaryList; }
}
