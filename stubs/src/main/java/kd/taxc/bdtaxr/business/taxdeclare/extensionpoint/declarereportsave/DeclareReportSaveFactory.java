// Stand-in for the tax base library kd.taxc.bdtaxr: gives the declare-report save handler of a template type.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.DeclareReportFactory;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;

public class DeclareReportSaveFactory {
    public static DeclareReportSaveService createHandler(String templateType) {
        DeclareReportService report = DeclareReportFactory.createHandler(templateType);
        return report == null ? null : new DeclareReportSaveService(report.getModleId());
    }
}
