// Stand-in for the tax base library kd.taxc.bdtaxr: a declare template (id and number of its tpo_template record).
package kd.taxc.bdtaxr.common.vo;

public class TemplateVo {
    private final Long templateId;
    private final String template;

    public TemplateVo(Long templateId, String template) {
        this.templateId = templateId;
        this.template = template;
    }

    public Long getTemplateId() { return templateId; }

    /** The template's number. */
    public String getTemplate() { return template; }
}
