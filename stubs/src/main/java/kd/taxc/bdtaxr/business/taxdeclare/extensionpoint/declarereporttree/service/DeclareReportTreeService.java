// Stand-in for the tax base library kd.taxc.bdtaxr: the declare-report tree of a request; no template is laid out here,
// the tree holds the request's cell values (business data keyed "sheet#cell").
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class DeclareReportTreeService {
    public Map<String, Object> loadTree(DeclareRequestModel requestModel, String sheetId, String extend) {
        Map<String, Object> tree = new LinkedHashMap<>();
        Map<String, String> business = requestModel.getBusinessMap();
        if (business != null) {
            for (Map.Entry<String, String> e : business.entrySet()) {
                if (e.getKey() != null && e.getKey().contains("#")) {
                    tree.put(e.getKey(), e.getValue());
                }
            }
        }
        return tree;
    }
}
