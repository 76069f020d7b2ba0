// Stand-in for the tax base library kd.taxc.bdtaxr: gives the declare-report tree handler of a template type.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.DeclareReportFactory;

public class DeclareReportTreeFactory {
    public static DeclareReportTreeService createHandler(String templateType) {
        return DeclareReportFactory.createHandler(templateType) == null ? null : new DeclareReportTreeService();
    }
}
