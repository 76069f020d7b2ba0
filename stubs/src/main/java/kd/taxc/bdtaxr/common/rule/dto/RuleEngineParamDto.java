// Stand-in for the tax base library kd.taxc.bdtaxr: input of the rule (fetch) engine for one org and period.
package kd.taxc.bdtaxr.common.rule.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RuleEngineParamDto {
    private Long taxOrgId;
    private Long taxTypeId;
    private Date skssqq;
    private Date skssqz;
    private Long templateId;
    private QFilter accessWhereFilter;
    private QFilter sharingPlanWhereFilter;
    private Map<String, Object> extendParams;
    private String draftPurpose;

    public RuleEngineParamDto(Long taxOrgId, Long taxTypeId, Date skssqq, Date skssqz, Long templateId,
                              QFilter accessWhereFilter, QFilter sharingPlanWhereFilter, Map<String, Object> extendParams,
                              String draftPurpose) {
        this.taxOrgId = taxOrgId;
        this.taxTypeId = taxTypeId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateId = templateId;
        this.accessWhereFilter = accessWhereFilter;
        this.sharingPlanWhereFilter = sharingPlanWhereFilter;
        this.extendParams = extendParams == null ? new HashMap<>() : extendParams;
        this.draftPurpose = draftPurpose;
    }

    public RuleEngineParamDto(Long taxOrgId, Date skssqq, Date skssqz, Long templateId, QFilter accessWhereFilter,
                              QFilter sharingPlanWhereFilter, Map<String, Object> extendParams, String draftPurpose) {
        this(taxOrgId, null, skssqq, skssqz, templateId, accessWhereFilter, sharingPlanWhereFilter, extendParams, draftPurpose);
    }

    public Long getTaxOrgId() { return taxOrgId; }
    public Long getTaxTypeId() { return taxTypeId; }
    public Date getSkssqq() { return skssqq; }
    public Date getSkssqz() { return skssqz; }
    public Long getTemplateId() { return templateId; }
    public QFilter getAccessWhereFilter() { return accessWhereFilter; }
    public QFilter getSharingPlanWhereFilter() { return sharingPlanWhereFilter; }
    public Map<String, Object> getExtendParams() { return extendParams; }
    public String getDraftPurpose() { return draftPurpose; }
}
