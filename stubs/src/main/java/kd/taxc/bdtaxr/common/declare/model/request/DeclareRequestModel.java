// Stand-in for the tax base library kd.taxc.bdtaxr: request model of a declare report / draft (org, period,
// template, business values). JSON-serialisable bean.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.Map;

public class DeclareRequestModel {
    private Long id;
    private String modelId;
    private String templateType;
    private Long templateId;
    private String baseTemplate;
    private Long orgId;
    private String skssqq;
    private String skssqz;
    private Long taxationsys;
    private boolean refresh;
    private String customEvent;
    private String operation;
    private String uniKey;
    private String billNo;
    private Map<String, String> businessMap;
    private Map<String, Object> extendParams;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getModelId() { return modelId; }
    public void setModelId(String modelId) { this.modelId = modelId; }
    public String getTemplateType() { return templateType; }
    public void setTemplateType(String templateType) { this.templateType = templateType; }
    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public String getBaseTemplate() { return baseTemplate; }
    public void setBaseTemplate(String baseTemplate) { this.baseTemplate = baseTemplate; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    /** yyyy-MM-dd */
    public String getSkssqq() { return skssqq; }
    public void setSkssqq(String skssqq) { this.skssqq = skssqq; }
    /** yyyy-MM-dd */
    public String getSkssqz() { return skssqz; }
    public void setSkssqz(String skssqz) { this.skssqz = skssqz; }
    public Long getTaxationsys() { return taxationsys; }
    public void setTaxationsys(Long taxationsys) { this.taxationsys = taxationsys; }
    public boolean getRefresh() { return refresh; }
    public void setRefresh(boolean refresh) { this.refresh = refresh; }
    public String getCustomEvent() { return customEvent; }
    public void setCustomEvent(String customEvent) { this.customEvent = customEvent; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getUniKey() { return uniKey; }
    public void setUniKey(String uniKey) { this.uniKey = uniKey; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public Map<String, String> getBusinessMap() { return businessMap; }
    public void setBusinessMap(Map<String, String> businessMap) { this.businessMap = businessMap; }
    public Map<String, Object> getExtendParams() { return extendParams; }
    public void setExtendParams(Map<String, Object> extendParams) { this.extendParams = extendParams; }
}
