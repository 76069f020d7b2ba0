/*
 * Requires the organization to have a tax loss setting in force for the request's tax system at
 * the period end date. ItpTaxLossDraftBussiness.calculate is called with the org id parsed as a
 * long, and any non-null result counts as valid.
 */
package kd.taxc.itp.mservice.declare.filter;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.itp.business.papers.ItpTaxLossDraftBussiness;
import kd.taxc.itp.mservice.declare.pojo.DataResultVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 校验当前组织税务的税亏设置是否配置正确，时间区间正确
 *
 */
public class DataCheckoutTaxLossFilter extends AbstractDataCheckFilter{
    @Override
    public DataResultVo doCheckData(DataResultVo resultVo, AccrualRequest requestVo) {
        // Without an end date or a tax system the lookup is skipped and the request fails.
        if(ObjectUtils.isNotEmpty(requestVo.getSkssqz()) && ObjectUtils.isNotEmpty(requestVo.getTaxsystem())){
            Integer taxlossyear = ItpTaxLossDraftBussiness.calculate(Long.parseLong(requestVo.getOrgId()), requestVo.getTaxsystem(),
                    requestVo.getSkssqz());
            // Only whether a value came back matters here; the returned number itself is not used.
            if(ObjectUtils.isNotEmpty(taxlossyear)){
                return DataResultVo.success("Check taxloss success",requestVo.getTaxsystem());
            }
        }
        return DataResultVo.fail(ResManager.loadKDString("当前税务组织未维护税亏设置或不在有效期内，请维护后再编制",
                "DataCheckoutTaxLossFilter_0", "taxc-itp-mservice", new Object[0]));
    }
}
