// Stand-in for the tax base library kd.taxc.bdtaxr: declare services called by name.
// GET_BASE_TEMPLATE(args: modelId, templateType, orgId, skssqq, skssqz) -> TemplateVo of the tpo_template whose
// templatetype is the given type (the first by id), or null when there is none.
package kd.taxc.bdtaxr.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public enum DeclareServiceEnum {
    GET_BASE_TEMPLATE;

    public static Object getMethod(DeclareServiceEnum service, Object[] args) {
        if (service == GET_BASE_TEMPLATE) {
            Object templateType = args.length > 1 ? args[1] : null;
            if (templateType == null) {
                return null;
            }
            DynamicObject t = QueryServiceHelper.queryOne("tpo_template", "id,number",
                    new QFilter[]{new QFilter("templatetype", "=", templateType)});
            return t == null ? null : new TemplateVo(t.getLong("id"), t.getString("number"));
        }
        throw new IllegalArgumentException(String.valueOf(service));
    }
}
