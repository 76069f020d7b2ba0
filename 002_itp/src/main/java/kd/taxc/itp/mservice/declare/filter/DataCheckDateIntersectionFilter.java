/*
 * Rejects a request whose accrual period overlaps an existing draft for the same organization and
 * tax system, looked up in the declare main table of MultiTableEnum.TSD001.
 */
package kd.taxc.itp.mservice.declare.filter;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.itp.business.papers.ItpDraftBussiness;
import kd.taxc.itp.mservice.declare.pojo.DataResultVo;

/**
 * 检测同一纳税主体、日期不允许交集的草稿
 */
public class DataCheckDateIntersectionFilter extends AbstractDataCheckFilter {

    /**
     * The category picks the draft type passed to the overlap lookup: "sdsjt_bd" in any letter
     * case maps to "bdzt", every other value to "jtzt". The final false argument is passed through
     * to the lookup as given.
     */
    @Override
    public DataResultVo  doCheckData(DataResultVo resultVo, AccrualRequest requestVo) {
        //构建类型
        String type = "sdsjt_bd".equalsIgnoreCase(requestVo.getCategory()) ? "bdzt" : "jtzt";
        // 检查日期交集，不允许存在交集
        boolean anIntersection = ItpDraftBussiness.isAnIntersection(MultiTableEnum.TSD001.getDeclareMainTable(),Long.valueOf(requestVo.getOrgId()), requestVo.getTaxsystem(),requestVo.getSkssqq(),requestVo.getSkssqz(),type,requestVo.getCategory(),false);

        // Any overlap stops the chain with a failure; no overlap yields a success whose data is
        // true.
        if(anIntersection){
            return DataResultVo.fail(ResManager.loadKDString("计提底稿的计提期间不允许存在交集",
                    "DataCheckDateIntersectionFilter_0", "taxc-itp-mservice", new Object[0]));
        }
        return DataResultVo.success("check DateIntersection success",true);
    }
}
