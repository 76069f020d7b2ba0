// Stand-in for the tax base library kd.taxc.bdtaxr: builds the business parameters of a declare template.
// The default gives the request's business values plus org, period, tax system and template type.
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface InitParams {

    default Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = new HashMap<>();
        if (requestModel.getBusinessMap() != null) {
            param.putAll(requestModel.getBusinessMap());
        }
        if (requestModel.getOrgId() != null) {
            param.put("orgid", requestModel.getOrgId().toString());
        }
        param.put("skssqq", requestModel.getSkssqq());
        param.put("skssqz", requestModel.getSkssqz());
        if (requestModel.getTaxationsys() != null) {
            param.put("taxationsys", requestModel.getTaxationsys().toString());
        }
        param.put("templatetype", requestModel.getTemplateType());
        return param;
    }
}
