// Stand-in for the tax base library kd.taxc.bdtaxr: gives the declare-report handler of a template type.
package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;

public class DeclareReportFactory {
    /** Template type -> declare model (the app's provision drafts and comparison tables live in the TSD001 tables). */
    private static final Map<String, String> MODELS = new HashMap<>();

    static {
        for (String type : new String[]{"sdsjt_jt", "sdsjt_bd", "jtysbbd_jt", "jtysbbd_bd"}) {
            MODELS.put(type, MultiTableEnum.TSD001.getModel());
        }
    }

    public static DeclareReportService createHandler(String templateType) {
        String model = templateType == null ? null : MODELS.get(templateType);
        return model == null ? null : new DeclareReportService(templateType, model);
    }
}
