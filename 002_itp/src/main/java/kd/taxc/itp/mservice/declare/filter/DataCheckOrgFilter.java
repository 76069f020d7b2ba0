/*
 * Passes a request only when it carries an organization id and ItpTaxOrgCommonBusiness.check,
 * called with "itp" and an empty string, returns false; the success data is the org id. A missing
 * id or a true result fails with a request to maintain the organization.
 */
package kd.taxc.itp.mservice.declare.filter;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;
import kd.taxc.itp.mservice.declare.pojo.DataResultVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 校验组织信息
 */
public class DataCheckOrgFilter extends AbstractDataCheckFilter{

    @Override
    public DataResultVo doCheckData(DataResultVo vo, AccrualRequest requestVo) {
        String orgId = requestVo.getOrgId();
        if(ObjectUtils.isNotEmpty(orgId)){
            boolean check = ItpTaxOrgCommonBusiness.check(orgId, "itp", "");
            if(!check){
                return DataResultVo.success("check org success",orgId);
            }
        }
     return DataResultVo.fail(ResManager.loadKDString("请维护当前组织信息",
                "DataCheckOrgFilter_0", "taxc-itp-mservice", new Object[0]));
    }
}
