// Stand-in for the tax base library kd.taxc.bdtaxr: opens a provision document from a link; the form comes from
// TemplateEnum, the custom params from the document (id, billno, org, period, tax system, account set, status).
package kd.taxc.bdtaxr.common.enums;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public enum ProvisionHyperlinkParamsEnum {
    JTYSBBD_JT(TemplateEnum.JTYSBBD_JT);

    private final TemplateEnum template;

    ProvisionHyperlinkParamsEnum(TemplateEnum template) {
        this.template = template;
    }

    public FormShowParameter createFormShowParameter(DynamicObject doc) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(template.getDeclarePage());
        Map<String, Object> custom = new HashMap<>();
        custom.put("entryid", doc.getPkValue());
        custom.put("billno", doc.getString("billno"));
        custom.put("orgid", doc.get("org.id"));
        custom.put("skssqq", DateUtils.format(doc.getDate("skssqq")));
        custom.put("skssqz", DateUtils.format(doc.getDate("skssqz")));
        custom.put("taxationsys", doc.get("taxsystem.id"));
        custom.put("zt_type", doc.getString("accountsettype"));
        custom.put("papers_status", doc.getString("billstatus"));
        custom.put("remarks", doc.getString("remarks"));
        param.setCustomParams(custom);
        return param;
    }
}
