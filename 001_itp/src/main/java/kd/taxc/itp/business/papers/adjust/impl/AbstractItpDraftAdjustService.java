/*
 * Base for adjust services that answer true to both check methods. An implementation that does not
 * override them is therefore run on every adjust and every cancel pass, and it still has to supply
 * doAdjust and cancelAdjust itself.
 */
package kd.taxc.itp.business.papers.adjust.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.itp.business.papers.adjust.ItpDraftAdjustService;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

public abstract class AbstractItpDraftAdjustService implements ItpDraftAdjustService {

    @Override
    public boolean checkIsNeedAdjust(QueryBussinessVo data, DynamicObject compareMainDraft) {
        return true;
    }
    @Override
    public boolean checkIsNeedCancelAdjust(QueryBussinessVo data, DynamicObject compareMainDraft) {
        return true;
    }

}
