// Stand-in for the tax base library kd.taxc.bdtaxr: JSON request of the draft-generation service.
package kd.taxc.bdtaxr.common.vo;

import java.util.Date;

public class AccrualRequest {
    private String orgId;
    private Long taxsystem;
    private String category;
    private Date skssqq;
    private Date skssqz;
    private Long taxareagroup;

    public String getOrgId() { return orgId; }
    public void setOrgId(String orgId) { this.orgId = orgId; }
    public Long getTaxsystem() { return taxsystem; }
    public void setTaxsystem(Long taxsystem) { this.taxsystem = taxsystem; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public Date getSkssqq() { return skssqq; }
    public void setSkssqq(Date skssqq) { this.skssqq = skssqq; }
    public Date getSkssqz() { return skssqz; }
    public void setSkssqz(Date skssqz) { this.skssqz = skssqz; }
    public Long getTaxareagroup() { return taxareagroup; }
    public void setTaxareagroup(Long taxareagroup) { this.taxareagroup = taxareagroup; }
}
