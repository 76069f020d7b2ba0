/*
 * Accepts the request only when its tax system id appears in the list returned by
 * ItpTaxationsysCommonBusiness.queryValidTaxationsys; on success the result's data is that id.
 */
package kd.taxc.itp.mservice.declare.filter;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.mservice.declare.pojo.DataResultVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 校验请求税制编码是否系统支持
 */
public class DataCheckTaxtionsysFilter extends AbstractDataCheckFilter{
    @Override
    public DataResultVo doCheckData(DataResultVo vo, AccrualRequest requestVo) {
        // A null tax system fails without the valid list being queried.
        if(ObjectUtils.isNotEmpty(requestVo.getTaxsystem()) && checkoutTaxtionsys(requestVo.getTaxsystem())){
            return DataResultVo.success("Check Taxtionsys success",requestVo.getTaxsystem());
        }
        return DataResultVo.fail(ResManager.loadKDString("未找到可用的税收制度",
                "DataCheckTaxtionsysFilter_0", "taxc-itp-mservice", new Object[0]));
    }

    /**
     * 校验服务支持的税制
     */
    private boolean checkoutTaxtionsys(Long taxtionsysId) {

        // An empty valid list means no tax system is supported, so every request fails here.
        List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
        if(validTaxationsys.size() > 0){
            if(validTaxationsys.contains(taxtionsysId)){
                return true;
            }
        }
        return false;
    }
}
