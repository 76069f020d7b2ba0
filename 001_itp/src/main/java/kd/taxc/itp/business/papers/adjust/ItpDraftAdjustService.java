/*
 * Contract for one kind of draft adjustment. A caller first asks checkIsNeedAdjust or
 * checkIsNeedCancelAdjust with the query data and the loaded comparison bill, then calls doAdjust
 * or cancelAdjust, which write into the caller's result map.
 */
package kd.taxc.itp.business.papers.adjust;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

/**
 * 底稿调整数处理
 *
 */
public interface ItpDraftAdjustService {

    public void doAdjust(Map<String, String> result,QueryBussinessVo data, DynamicObject compareMainDraft);

    public void cancelAdjust(Map<String, String> result,QueryBussinessVo data, DynamicObject compareMainDraft);

    public boolean checkIsNeedAdjust(QueryBussinessVo data, DynamicObject compareMainDraft);

    public boolean checkIsNeedCancelAdjust(QueryBussinessVo data, DynamicObject compareMainDraft);
}
